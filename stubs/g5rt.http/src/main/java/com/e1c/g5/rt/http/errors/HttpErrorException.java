// Stand-in for the application server's module g5rt.http.
package com.e1c.g5.rt.http.errors;

import com.e1c.g5.rt.http.HttpHeaders;
import com.e1c.g5.rt.http.IHttpHeaders;

/** Thrown by an application to answer with an HTTP error: its status, headers and message. */
public class HttpErrorException extends RuntimeException {

	private final int status;
	private final IHttpHeaders headers;

	public HttpErrorException(int status, String message, IHttpHeaders headers) {
		super(message);
		this.status = status;
		this.headers = headers;
	}

	public HttpErrorException(int status, String message, Throwable cause) {
		super(message, cause);
		this.status = status;
		this.headers = new HttpHeaders(false);
	}

	public int status() {
		return status;
	}

	/** The headers sent with the error. */
	public IHttpHeaders headers() {
		return headers;
	}
}
