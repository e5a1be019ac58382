// Stand-in for the application server's module g5rt.http.
package com.e1c.g5.rt.http;

import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;

/** A Content-Type value. */
public final class ContentType {

	private final MimeType mimeType;

	private ContentType(MimeType mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * @throws IllegalArgumentException when the value is malformed
	 */
	public static ContentType parse(String value) {
		return new ContentType(MimeTypeUtils.parseMimeType(value));
	}

	@Override
	public String toString() {
		return mimeType.toString();
	}
}
