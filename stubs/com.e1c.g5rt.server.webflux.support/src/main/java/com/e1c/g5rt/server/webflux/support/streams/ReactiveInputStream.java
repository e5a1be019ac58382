// Stand-in for the application server's module com.e1c.g5rt.server.webflux.support.
package com.e1c.g5rt.server.webflux.support.streams;

import org.springframework.core.io.buffer.DataBuffer;

/** A blocking reader of the buffers a body's subscriber pushes. */
public interface ReactiveInputStream {

	int read();

	int read(byte[] data, int offset, int length);

	long skip(long count);

	int available();

	void close();

	/** True once the end of the body has arrived. */
	boolean isFinished();

	/** Adds a buffer of the body; the buffer is released. */
	void push(DataBuffer buffer);

	/** Makes the reads throw the failure. */
	void fail(Throwable error);

	void signal(StreamSignals signal);
}
