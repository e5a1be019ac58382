package com.e1c.g5rt.server.g5rt.http.webflux.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.g5.rt.http.errors.StreamClosedException;
import com.e1c.g5rt.server.webflux.support.streams.ClosedStreamException;
import com.e1c.g5rt.server.webflux.support.streams.ReactiveOutputStream;

import java.io.OutputStream;

import reactor.netty.channel.AbortedException;

/**
 * Adapter of {@link ReactiveOutputStream reactive stream} to standard {@link java.io.OutputStream jre} one.
 */
final class StreamOutputAdapter extends OutputStream {

	/**
	 * All writes are delegated to this stream; ReactiveOutputStream failures surface as
	 * StreamClosedException.
	 */
	private final ReactiveOutputStream stream;

	private StreamOutputAdapter(final ReactiveOutputStream stream) {
		super();
		this.stream = stream;
	}

	/**
	 * Creates an output stream wrapped the given one.
	 *
	 * @param stream stream to be wrapped
	 * @return an output stream wrapped the given one
	 */
	@Nonnull
	public static StreamOutputAdapter wrap(final ReactiveOutputStream stream) {
		return new StreamOutputAdapter(stream);
	}

	@Override
	public void write(int data) {
		try {
			stream.write(data);
		} catch (ClosedStreamException | AbortedException throwable) {
			throw new StreamClosedException(throwable);
		}
	}

	@Override
	public void write(byte[] data, int off, int len) {
		try {
			stream.write(data, off, len);
		} catch (ClosedStreamException | AbortedException throwable) {
			throw new StreamClosedException(throwable);
		}
	}

	@Override
	public void close() {
		try {
			stream.close();
		} catch (ClosedStreamException | AbortedException throwable) {
			throw new StreamClosedException(throwable);
		}
	}

	/**
	 * Notifies the wrapped stream about finishing of writing into it. Convenient in cases when the stream is result of
	 * a request execution.
	 */
	void finish() {
		stream.finish();
	}

	/**
	 * Reports whether the wrapped stream has been aborted.
	 */
	boolean isAborted() {
		return stream.isAborted();
	}

	/**
	 * Notifies the wrapped stream about an error happened during the request execution. Convenient in cases when the
	 * stream is result of a request execution.
	 */
	void cancel() {
		stream.cancel();
	}
}
