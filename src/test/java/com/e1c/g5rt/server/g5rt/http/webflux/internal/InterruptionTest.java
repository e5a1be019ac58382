/*
 * Checks cancelling a request through an Interruptible, and the tracker that counts requests in
 * flight. start builds a handler on a chosen scheduler and returns the future of the written
 * response. Capture keeps the future the handler passes to setFuture, so tests can check whether
 * it was cancelled. Latches hold processing at a chosen point. One occupies a single-thread
 * scheduler so the task cannot start. The other holds the application itself while assertions run.
 */
package com.e1c.g5rt.server.g5rt.http.webflux.internal;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.e1c.g5rt.appengine.core.http.espi.HttpServerRequest;
import com.e1c.g5rt.server.g5rt.http.webflux.FutureInterrupter;
import com.e1c.g5rt.server.g5rt.http.webflux.Interruptible;
import com.e1c.g5rt.server.g5rt.http.webflux.NoopFutureInterrupter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.concurrent.*;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/** Interruption of a request, and the tracker that waits for requests in flight. */
class InterruptionTest {

	/** A FutureInterrupter that keeps the future the handler hands over. */
	static final class Capture implements Interruptible {
		final FutureInterrupter interrupter = new FutureInterrupter();
		/**
		 * volatile because the handler sets it on its own thread while the test thread reads it.
		 */
		volatile Future<Void> future;

		public void interrupt() {
			interrupter.interrupt();
		}

		public void setFuture(Future<Void> future) {
			// The same future is kept and passed on, so interrupt acts on the future the test
			// later inspects.
			interrupter.setFuture(this.future = future);
		}
	}

	static CompletableFuture<Void> start(MockServerWebExchange exchange, Scheduler scheduler, boolean details,
			WebfluxRequestTracker tracker, Interruptible interrupter, Consumer<HttpServerRequest> app) {
		// toFuture subscribes at once, so processing starts without the test blocking.
		return Exchanges.handler(details, scheduler, tracker).handle(exchange, "/", exchange.getSession().block(), interrupter)
				.writeBody(app).toFuture();
	}

	/**
	 * Restores the interrupt flag instead of throwing, so it fits inside Runnable and Consumer
	 * lambdas.
	 */
	static void await(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Test
	void interruptionBeforeTheTaskStartsAnswers500() throws Exception {
		Scheduler single = Schedulers.newSingle("busy");
		CountDownLatch busy = new CountDownLatch(1);
		// The scheduler's only thread waits on busy, so any request task queued behind it cannot
		// start until busy is released.
		single.schedule(() -> await(busy));
		try {
			for (boolean details : new boolean[] { false, true }) {
				MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/x"));
				Capture capture = new Capture();
				CompletableFuture<Void> done = start(exchange, single, details, new WebfluxRequestTracker(), capture,
						request -> request.getServerResponse().setStatusCode(204));
				// Interrupting before the task starts cancels the handed-over future and answers
				// 500. The body carries the cancellation message only when details are shown, and
				// is empty otherwise.
				capture.interrupt();
				done.get(10, SECONDS);
				assertTrue(capture.future.isCancelled());
				assertEquals(500, exchange.getResponse().getRawStatusCode());
				assertEquals(details ? "The request processing has been cancelled by the administrator." : "",
						exchange.getResponse().getBodyAsString().block(Duration.ofSeconds(5)));
			}
		} finally {
			// Releasing the thread in finally lets dispose finish even when an assertion fails.
			busy.countDown();
			single.dispose();
		}
	}

	@Test
	void interruptionWhileRunningInterruptsTheApplicationAndCancelsTheResult() throws Exception {
		// A body that never ends makes the app's read block forever, so only interruption can end
		// it.
		MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.post("/x").body(Flux.never()));
		Capture capture = new Capture();
		CountDownLatch running = new CountDownLatch(1);
		CompletableFuture<Void> done = start(exchange, Schedulers.boundedElastic(), false, new WebfluxRequestTracker(),
				capture, request -> {
					running.countDown();
					try {
						request.getInputStream().read(); // the body never ends
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				});
		assertTrue(running.await(10, SECONDS));
		capture.interrupt();
		// CancellationException from the kept future shows the interruption cancelled the running
		// processing.
		assertThrows(CancellationException.class, () -> capture.future.get(10, SECONDS));
		done.get(10, SECONDS);
		assertEquals(500, exchange.getResponse().getRawStatusCode());

		CompletableFuture<Void> future = new CompletableFuture<>();
		NoopFutureInterrupter.getInstance().setFuture(future);
		NoopFutureInterrupter.getInstance().interrupt();
		// The no-op interrupter ignores both setFuture and interrupt, so the future stays
		// incomplete.
		assertFalse(future.isDone());
	}

	@Test
	void trackerCountsARequestUntilItsResponseCompletesAndASlowStopWaits() throws Exception {
		WebfluxRequestTracker tracker = new WebfluxRequestTracker();
		CountDownLatch running = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		CompletableFuture<Void> done = start(MockServerWebExchange.from(MockServerHttpRequest.get("/x")),
				Schedulers.boundedElastic(), false, tracker, NoopFutureInterrupter.getInstance(), request -> {
					running.countDown();
					await(release);
				});
		assertTrue(running.await(10, SECONDS));
		assertEquals(1, tracker.getActiveCount());
		// A fast stop returns within 2 seconds even though one request is still active.
		assertTimeoutPreemptively(Duration.ofSeconds(2), () -> tracker.onDeactivate(() -> true));
		CompletableFuture<Void> stop = CompletableFuture.runAsync(() -> tracker.onDeactivate(() -> false));
		// A stop that is not fast is still waiting after 200 ms, because the request is held by
		// release.
		assertThrows(TimeoutException.class, () -> stop.get(200, MILLISECONDS));
		release.countDown();
		done.get(10, SECONDS);
		// The stop finishes only after the response completes, and the count is then back to 0.
		stop.get(10, SECONDS);
		assertEquals(0, tracker.getActiveCount());
	}
}
