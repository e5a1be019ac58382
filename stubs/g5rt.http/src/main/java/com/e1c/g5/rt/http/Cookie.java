// Stand-in for the application server's module g5rt.http.
package com.e1c.g5.rt.http;

import java.time.Instant;

/** A cookie an application sends. */
public final class Cookie {

	private final String name;
	private final String value;
	private final String domain;
	private final String path;
	private final Instant expiresAt;
	private final boolean secure;
	private final boolean httpOnly;
	private final boolean deleted;

	public Cookie(String name, String value) {
		this(name, value, null, null, null, false, false, false);
	}

	/**
	 * @param expiresAt when the cookie expires, or null for a session cookie
	 * @param deleted whether the cookie is sent to delete it from the client
	 */
	public Cookie(String name, String value, String domain, String path, Instant expiresAt, boolean secure,
			boolean httpOnly, boolean deleted) {
		this.name = name;
		this.value = value;
		this.domain = domain;
		this.path = path;
		this.expiresAt = expiresAt;
		this.secure = secure;
		this.httpOnly = httpOnly;
		this.deleted = deleted;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getDomain() {
		return domain;
	}

	public String getPath() {
		return path;
	}

	public Instant getExpiresAt() {
		return expiresAt;
	}

	public boolean isSecure() {
		return secure;
	}

	public boolean isHttpOnly() {
		return httpOnly;
	}

	public boolean isDeleted() {
		return deleted;
	}
}
