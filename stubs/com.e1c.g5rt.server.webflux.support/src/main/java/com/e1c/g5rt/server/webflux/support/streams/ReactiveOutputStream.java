// Stand-in for the application server's module com.e1c.g5rt.server.webflux.support.
package com.e1c.g5rt.server.webflux.support.streams;

/** A writer of a body that a reactive subscriber takes. */
public interface ReactiveOutputStream {

	void write(int data);

	void write(byte[] data, int offset, int length);

	/** Sends what is left and ends the body. */
	void close();

	/** Ends the body, as {@link #close()} does. */
	void finish();

	/** True once the body's receiver has gone or failed. */
	boolean isAborted();

	/** Drops what was not sent yet; once data has gone, aborts the body. */
	void cancel();
}
