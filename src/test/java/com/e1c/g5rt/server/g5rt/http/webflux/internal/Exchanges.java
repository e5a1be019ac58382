/*
 * Builds the module's exchange handler by hand from the same collaborators the Spring context
 * supplies, and runs it two ways. One way is against mock exchanges, blocking until the response
 * is written. The other is behind a real Reactor Netty server on a free loopback port. Every path
 * hands the handler the exchange's session and an interrupter, as the server does. The time
 * service always answers NOW, so time-derived values are exact.
 */
package com.e1c.g5rt.server.g5rt.http.webflux.internal;

import com.e1c.g5rt.appengine.core.http.espi.HttpServerRequest;
import com.e1c.g5rt.server.g5rt.http.webflux.ExchangeHandler;
import com.e1c.g5rt.server.g5rt.http.webflux.Interruptible;
import com.e1c.g5rt.server.g5rt.http.webflux.NoopFutureInterrupter;
import com.e1c.g5rt.server.webflux.support.proxy.ApplicationsProxy;
import com.e1c.g5rt.server.webflux.support.proxy.CommonProxy;
import com.e1c.g5rt.server.webflux.support.proxy.DefaultProxy;

import java.time.Duration;
import java.time.Instant;
import java.util.function.Consumer;

import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;

import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

/** Runs exchanges through the module as the server joins it. */
final class Exchanges {

	/**
	 * Answered by the time service of every handler built here. Cookie expiries set relative to it
	 * give exact max-ages: NOW plus 30 seconds gives PT30S.
	 */
	static final Instant NOW = Instant.parse("2026-01-01T00:00:00Z");

	private Exchanges() {
	}

	/** The handler as the server's Spring context makes it. */
	static ExchangeHandler handler(boolean showDetails, Scheduler scheduler, WebfluxRequestTracker tracker) {
		// Constructor order: instance properties answering showDetails, scheduler, time service,
		// tracker, then the three proxies.
		return new WebfluxG5HttpTemplateFactory(() -> showDetails, scheduler, () -> NOW, tracker, new CommonProxy(),
				new ApplicationsProxy(), new DefaultProxy());
	}

	/** The root the server gives a path: "/applications" under it, "/" otherwise. */
	static String root(MockServerWebExchange exchange) {
		// Only the prefix is checked, so /applicationsX also gets "/applications" as its root.
		return exchange.getRequest().getPath().value().startsWith("/applications") ? "/applications" : "/";
	}

	static MockServerWebExchange run(MockServerHttpRequest.BaseBuilder<?> request, boolean showDetails,
			Consumer<HttpServerRequest> application) {
		// Each call builds a fresh handler and tracker and uses the no-op interrupter, so runs
		// share no tracker state.
		return run(request, handler(showDetails, Schedulers.boundedElastic(), new WebfluxRequestTracker()),
				NoopFutureInterrupter.getInstance(), application);
	}

	static MockServerWebExchange run(MockServerHttpRequest.BaseBuilder<?> request, ExchangeHandler handler,
			Interruptible interrupter, Consumer<HttpServerRequest> application) {
		MockServerWebExchange exchange = MockServerWebExchange.from(request);
		// Returns only once the response is written, or throws after 10 seconds. The session comes
		// from the mock exchange itself.
		handler.handle(exchange, root(exchange), exchange.getSession().block(), interrupter).writeBody(application)
				.block(Duration.ofSeconds(10));
		return exchange;
	}

	/** A real server on a free loopback port that hands each exchange to the handler. */
	static DisposableServer serve(ExchangeHandler handler, Consumer<HttpServerRequest> application) {
		// Port 0 lets the system pick a free port; callers read it with server.port(). The root is
		// always "/" here.
		return HttpServer.create().host("127.0.0.1").port(0)
				.handle(new ReactorHttpHandlerAdapter(WebHttpHandlerBuilder.webHandler(exchange -> exchange.getSession()
						.flatMap(session -> handler.handle(exchange, "/", session, NoopFutureInterrupter.getInstance())
								.writeBody(application))).build()))
				.bindNow();
	}
}
