package com.e1c.g5rt.server.g5rt.http.webflux;

import java.util.concurrent.Future;

/**
 * No op {@link Interruptible future interrupter} to avoid use of null values in some specific cases.
 */
public final class NoopFutureInterrupter implements Interruptible {

	/**
	 * Stateless, so one shared instance serves every caller.
	 */
	private static final NoopFutureInterrupter INSTANCE = new NoopFutureInterrupter();

	public static NoopFutureInterrupter getInstance() {
		return INSTANCE;
	}

	private NoopFutureInterrupter() {
	}

	@Override
	public void interrupt() {
		// DO NOTHING
	}

	@Override
	public void setFuture(final Future<Void> future) {
		// DO NOTHING
	}
}
