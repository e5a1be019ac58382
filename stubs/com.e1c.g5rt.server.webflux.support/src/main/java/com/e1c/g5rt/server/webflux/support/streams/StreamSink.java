// Stand-in for the application server's module com.e1c.g5rt.server.webflux.support.
package com.e1c.g5rt.server.webflux.support.streams;

import java.io.IOException;

import org.springframework.core.io.buffer.DataBuffer;

/** Where a {@link BufferedStream} sends the body. */
public interface StreamSink {

	void setContentLength(int contentLength);

	/** Ends the body. */
	void complete();

	/** A new buffer with a copy of the bytes. */
	DataBuffer allocate(byte[] octets, int offset, int length);

	/** A buffer over the bytes. */
	DataBuffer wrap(byte[] octets);

	void write(DataBuffer buffer);

	/** Gives back demand that was taken and not used. */
	void request(int count);

	/** Aborts the body. */
	void error(Exception error);

	/** Waits for demand and takes all of it. */
	int requested();

	/** The failure of the body, or null. */
	IOException getError();

	boolean isCancelled();

	/** Waits until the body's receiver has subscribed. */
	void await();

	/** True while the body has neither Content-Length nor Transfer-Encoding. */
	boolean isUnframedBody();
}
