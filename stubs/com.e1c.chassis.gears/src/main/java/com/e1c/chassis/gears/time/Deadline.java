// Stand-in for the application server's module com.e1c.chassis.gears.
package com.e1c.chassis.gears.time;

import java.time.Duration;

/** A point in time on the monotonic clock. */
public final class Deadline {

	private final long deadlineNanos;

	private Deadline(long deadlineNanos) {
		this.deadlineNanos = deadlineNanos;
	}

	/** A deadline the given time from now. */
	public static Deadline newTimeoutInstance(Duration timeout) {
		return new Deadline(System.nanoTime() + timeout.toNanos());
	}

	/** True once the deadline has passed. */
	public boolean isMissed() {
		return System.nanoTime() - deadlineNanos >= 0;
	}
}
