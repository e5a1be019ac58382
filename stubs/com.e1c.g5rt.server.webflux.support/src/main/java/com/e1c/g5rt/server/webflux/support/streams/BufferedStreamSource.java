// Stand-in for the application server's module com.e1c.g5rt.server.webflux.support.
package com.e1c.g5rt.server.webflux.support.streams;

import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.IntSupplier;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;

/**
 * Reads the buffers a body's subscriber pushes, blocking until data, the end or a failure arrives. It asks the
 * source for as many buffers as it has read while it holds less than the supplied size.
 */
public class BufferedStreamSource implements ReactiveInputStream {

	private final IFlowControl flowControl;
	private final IntSupplier bufferSize;
	private final Deque<ByteBuffer> chunks = new ArrayDeque<>();
	/** The bytes held. */
	private int held;
	/** The buffers read and not asked for again. */
	private int consumed;
	private volatile boolean finished;
	private volatile boolean sourceReady;
	private boolean closed;
	private Throwable error;

	public BufferedStreamSource(IFlowControl flowControl, IntSupplier bufferSize) {
		this.flowControl = flowControl;
		this.bufferSize = bufferSize;
	}

	@Override
	public int read() {
		byte[] one = new byte[1];
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
	}

	@Override
	public int read(byte[] data, int offset, int length) {
		if (!sourceReady) {
			flowControl.awaitSource();
			sourceReady = true;
		}
		if (length == 0) {
			return 0;
		}
		while (true) {
			int read = 0;
			int toRequest;
			synchronized (this) {
				if (closed) {
					throw new ClosedStreamException("The stream is closed.");
				}
				if (error != null) {
					throw sneaky(error);
				}
				if (held == 0 && finished) {
					return -1;
				}
				while (read < length && held > 0) {
					ByteBuffer chunk = chunks.peek();
					int count = Math.min(length - read, chunk.remaining());
					chunk.get(data, offset + read, count);
					read += count;
					held -= count;
					if (!chunk.hasRemaining()) {
						chunks.poll();
						consumed++;
					}
				}
				toRequest = finished || held >= bufferSize.getAsInt() ? 0 : consumed;
				consumed -= toRequest;
				if (read == 0 && toRequest == 0) {
					awaitData();
					continue;
				}
			}
			if (toRequest > 0) {
				flowControl.request(toRequest);
			}
			if (read > 0) {
				return read;
			}
		}
	}

	private void awaitData() {
		try {
			wait();
		} catch (InterruptedException e) {
			// As an interrupted wait for the source does, the reader keeps the interruption and stops the body.
			Thread.currentThread().interrupt();
			close();
			throw sneaky(new InterruptedIOException("Reading of the body was interrupted."));
		}
	}

	@Override
	public long skip(long count) {
		return count <= 0 ? 0 : Math.max(0, read(new byte[(int) Math.min(count, 65536)], 0, (int) Math.min(count, 65536)));
	}

	@Override
	public synchronized int available() {
		return held;
	}

	@Override
	public void close() {
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
			chunks.clear();
			held = 0;
			notifyAll();
		}
		flowControl.cancel();
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	public void push(DataBuffer buffer) {
		try {
			byte[] bytes = new byte[buffer.readableByteCount()];
			buffer.read(bytes);
			synchronized (this) {
				if (!closed) {
					if (bytes.length > 0) {
						chunks.add(ByteBuffer.wrap(bytes));
						held += bytes.length;
					} else {
						consumed++;
					}
					notifyAll();
				}
			}
		} finally {
			DataBufferUtils.release(buffer);
		}
	}

	@Override
	public synchronized void fail(Throwable failure) {
		if (error == null) {
			error = failure;
		}
		notifyAll();
	}

	@Override
	public synchronized void signal(StreamSignals signal) {
		if (signal == StreamSignals.END_OF_STREAM) {
			finished = true;
		}
		notifyAll();
	}

	/** Throws a checked failure without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneaky(Throwable failure) throws T {
		throw (T) failure;
	}
}
