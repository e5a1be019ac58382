// Stand-in for the application server's module g5rt.http.
package com.e1c.g5.rt.http;

/** The scheme, host and port of an absolute URI; the port is -1 when not given. */
public final class HttpEndpointBinding {

	private final String scheme;
	private final String host;
	private final int port;

	public HttpEndpointBinding(String scheme, String host, int port) {
		this.scheme = scheme;
		this.host = host;
		this.port = port;
	}

	public String scheme() {
		return scheme;
	}

	public String host() {
		return host;
	}

	public int port() {
		return port;
	}
}
