package com.e1c.g5rt.server.g5rt.http.webflux;

import com.e1c.chassis.gears.time.Deadline;

import java.time.Duration;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;

/**
 * A helper class to cancel processing inside of an exchange handler (request).
 */
public final class FutureInterrupter implements Interruptible {

	/**
	 * 70 mills.
	 */
	private static final Duration TIMEOUT = Duration.ofMillis(70);

	/** Protection against double interruption/cancellation. */
	private final AtomicBoolean interrupted = new AtomicBoolean(false);

	/**
	 * Guards future assignment and lets interrupt() wait until setFuture() publishes a future.
	 */
	private final Object lock = new Object();

	/** Future whose cancellation can be used to cancel the execution. */
	@GuardedBy("lock")
	private volatile Future<Void> future;

	public void interrupt() {
		// Only the first call proceeds; later calls return without cancelling again.
		if (!interrupted.compareAndSet(false, true)) {
			// already interrupted
			return;
		}
		if (future != null) {
			future.cancel(true);
		} else {
			// Processing may be just starting up, so the future may appear shortly:
			// spin for a short time before blocking on the lock
			final Deadline wait = Deadline.newTimeoutInstance(TIMEOUT);
			// Spin for up to 70 ms with yields before falling back to blocking on the lock.
			while (!wait.isMissed()) {
				Thread.yield();
				if (future != null) {
					future.cancel(true);
					return;
				}
			}
			boolean caught = false;
			// Loops until a future is set; if setFuture() is never called, this thread blocks
			// indefinitely.
			do {
				synchronized (lock) {
					if (future != null) {
						future.cancel(true);
						break;
					}
					try {
						lock.wait();
					} catch (InterruptedException e) {
						// The interrupt is recorded and waiting continues, so an interrupt never
						// ends the wait early.
						caught = true;
					}
				}
			} while (true);
			if (caught) {
				// Restores the interrupt status swallowed by wait().
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public void setFuture(final Future<Void> future) {
		synchronized (lock) {
			this.future = future;
			// Wakes interrupt() if it is blocked waiting for the future.
			lock.notifyAll();
		}
	}
}
