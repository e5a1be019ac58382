/*
 * Tracks the request contexts currently being served, so that a shutdown that is not fast can wait
 * until all of them are unregistered.
 */
package com.e1c.g5rt.server.g5rt.http.webflux.internal;

import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.chassis.gears.time.Deadline;
import com.e1c.g5.runtime.core.context.rapi.RequestContext;
import com.e1c.g5rt.server.instance.lifecycle.LifecycleLogging;

import java.time.Duration;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.springframework.stereotype.Component;

@Component("Http.WebfluxToG5HttpRequestTracker")
public class WebfluxRequestTracker {

	/**
	 * A context registered twice stays until it is unregistered twice, since remove drops one
	 * occurrence.
	 */
	private final ConcurrentLinkedDeque<RequestContext> activeRequests = new ConcurrentLinkedDeque<>();

	@Deactivate
	@LifecycleGroup(value = "Applications-Startup")
	void onDeactivate(ShutdownRequest stopCause) {
		if (stopCause.isFast()) {
			return;
		}
		LifecycleLogging.LOGGER.debug("Not a fast stop. Have to wait {} http requests to serve.", activeRequests.size());

		// Polls every 30 ms with no overall limit; the five-second deadline only paces progress
		// logging and is renewed each time it passes.
		Deadline d = Deadline.newTimeoutInstance(Duration.ofSeconds(5));
		while (!activeRequests.isEmpty()) {
			try {
				Thread.sleep(30);
				if (d.isMissed()) {
					LifecycleLogging.LOGGER.debug("{} more http requests to serve.", activeRequests.size());
					d = Deadline.newTimeoutInstance(Duration.ofSeconds(5));
				}
			} catch (InterruptedException e) {
				LifecycleLogging.LOGGER.debug("Deactivation interrupted. {} http requests weren't served.",
						activeRequests.size());
				// Restores the interrupt flag for the caller and stops waiting.
				Thread.currentThread().interrupt();
				return;
			}
		}
		LifecycleLogging.LOGGER.debug("All accepted http requests were served.");
	}

	public void register(String uuid, RequestContext context) {
		// The uuid argument is not stored; only the context is tracked.
		activeRequests.add(context);
	}

	public void unregister(RequestContext context) {
		activeRequests.remove(context);
	}

	public int getActiveCount() {
		return activeRequests.size();
	}

}
