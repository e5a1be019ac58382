// Stand-in for the application server's module g5rt.http.
package com.e1c.g5.rt.http;

/** One header value with its name. */
public final class HttpHeaderEntry {

	private final String name;
	private final String value;

	public HttpHeaderEntry(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
