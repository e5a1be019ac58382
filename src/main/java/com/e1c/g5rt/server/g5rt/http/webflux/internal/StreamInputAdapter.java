package com.e1c.g5rt.server.g5rt.http.webflux.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.g5.rt.http.errors.StreamClosedException;
import com.e1c.g5rt.server.webflux.support.streams.ClosedStreamException;
import com.e1c.g5rt.server.webflux.support.streams.ReactiveInputStream;
import com.e1c.g5rt.server.webflux.support.streams.StreamSignals;

import java.io.InputStream;

import org.springframework.core.io.buffer.DataBuffer;

import reactor.netty.channel.AbortedException;

/**
 * Adapter of {@link ReactiveInputStream reactive stream} to standard {@link InputStream jre} one.
 */
final class StreamInputAdapter extends InputStream {

	/**
	 * All reads are delegated to this stream; the adapter keeps no buffer of its own.
	 */
	private final ReactiveInputStream stream;

	private StreamInputAdapter(final ReactiveInputStream stream) {
		super();
		this.stream = stream;
	}

	/**
	 * Creates a reader wrapped given reader.
	 *
	 * @param stream reader to be wrapped
	 * @return a reader wrapped given reader
	 */
	@Nonnull
	public static StreamInputAdapter wrap(final ReactiveInputStream stream) {
		return new StreamInputAdapter(stream);
	}

	@Override
	public int read(byte[] data, int off, int len) {
		try {
			return stream.read(data, off, len);
		} catch (ClosedStreamException | AbortedException throwable) {
			throw new StreamClosedException(throwable);
		}
	}

	@Override
	public long skip(long n) {
		try {
			return stream.skip(n);
		} catch (ClosedStreamException | AbortedException throwable) {
			throw new StreamClosedException(throwable);
		}
	}

	@Override
	public int available() {
		try {
			return stream.available();
		} catch (ClosedStreamException | AbortedException throwable) {
			throw new StreamClosedException(throwable);
		}
	}

	@Override
	public int read() {
		try {
			return stream.read();
		} catch (ClosedStreamException | AbortedException throwable) {
			throw new StreamClosedException(throwable);
		}
	}

	@Override
	public void close() {
		stream.close();
	}

	/**
	 * Checks that wrapped stream got 'finish' signal.
	 */
	boolean isFinished() {
		return stream.isFinished();
	}

	/**
	 * Pushes data to the wrapped stream.
	 */
	void push(DataBuffer next) {
		stream.push(next);
	}

	/**
	 * Signals to the wrapped stream about an error of request reading when wrapped stream is the body of the request.
	 */
	void fail(Throwable t) {
		stream.fail(t);
	}

	/**
	 * Signals to the wrapped stream about the end of the request body when wrapped stream is the body of the request.
	 */
	void signal(StreamSignals signal) {
		stream.signal(signal);
	}
}
