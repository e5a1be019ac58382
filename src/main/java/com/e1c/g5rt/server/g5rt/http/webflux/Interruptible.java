package com.e1c.g5rt.server.g5rt.http.webflux;

import com.e1c.g5.runtime.core.context.rapi.IInterruptible;

import java.util.concurrent.Future;

/**
 * Async processing that can be canceled.
 */
public interface Interruptible extends IInterruptible {

	/**
	 * Set future whose cancellation can cancel the execution.
	 * 
	 * @param future the one whose cancellation cancels the asynchronous processing of the request
	 */
	void setFuture(final Future<Void> future);
}
