// Stand-in for the application server's module com.e1c.g5rt.server.webflux.support.
package com.e1c.g5rt.server.webflux.support.streams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes a body to a {@link StreamSink}. While the body is unframed it keeps what is written and sends it on close
 * with its Content-Length; past the buffer size, or when the body is framed, it sends as it goes.
 */
public class BufferedStream implements ReactiveOutputStream {

	/** The most bytes kept before sending starts. */
	private static final int BUFFER_SIZE = 64 * 1024;

	private final StreamSink sink;
	private final ByteArrayOutputStream cache = new ByteArrayOutputStream();
	/** True once bytes have gone. */
	private boolean sending;
	private boolean closed;

	public BufferedStream(StreamSink sink) {
		this.sink = sink;
	}

	@Override
	public void write(int data) {
		write(new byte[] { (byte) data }, 0, 1);
	}

	@Override
	public synchronized void write(byte[] data, int offset, int length) {
		if (closed || isAborted()) {
			throw new ClosedStreamException("The stream is closed.");
		}
		cache.write(data, offset, length);
		if (sending || !sink.isUnframedBody() || cache.size() > BUFFER_SIZE) {
			send();
		}
	}

	@Override
	public synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		if (isAborted()) {
			throw new ClosedStreamException("The client has gone.");
		}
		if (!sending && sink.isUnframedBody()) {
			sink.setContentLength(cache.size());
		}
		if (cache.size() > 0) {
			send();
		}
		sink.await();
		sink.complete();
	}

	@Override
	public void finish() {
		close();
	}

	@Override
	public boolean isAborted() {
		return sink.isCancelled() || sink.getError() != null;
	}

	@Override
	public synchronized void cancel() {
		cache.reset();
		if (sending && !closed && !isAborted()) {
			sink.error(new IOException("The response body was cancelled."));
		}
	}

	private void send() {
		sending = true;
		try {
			sink.await();
			int demand = sink.requested();
			sink.write(sink.wrap(cache.toByteArray()));
			cache.reset();
			if (demand > 1) {
				sink.request(demand - 1);
			}
		} catch (Exception e) {
			// requested() throws the sink's failure once the client has gone
			if (isAborted()) {
				throw new ClosedStreamException(e);
			}
			throw e;
		}
	}
}
