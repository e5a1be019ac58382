// Stand-in for the application server's module g5rt.http.
package com.e1c.g5.rt.http.errors;

/** A body stream is closed, for example because the client went away. */
public class StreamClosedException extends RuntimeException {

	public StreamClosedException(Throwable cause) {
		super(cause);
	}

	public StreamClosedException(String message) {
		super(message);
	}
}
