// Stand-in for the application server's module com.e1c.g5rt.server.webflux.support.
package com.e1c.g5rt.server.webflux.support.streams;

/** A body stream is closed, or its client went away. */
public class ClosedStreamException extends RuntimeException {

	public ClosedStreamException(String message) {
		super(message);
	}

	public ClosedStreamException(Throwable cause) {
		super(cause);
	}
}
