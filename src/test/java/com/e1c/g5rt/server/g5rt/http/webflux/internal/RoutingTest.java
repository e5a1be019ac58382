/*
 * Checks how base URI, application URI and resource path are derived per request. Paths are tried
 * under /applications and elsewhere, each with and without X-Forwarded headers, which the proxies
 * turn into the public scheme, host, port and prefix. serve returns the status followed by the
 * three values the application saw. A second test wires a Spring context as ExampleServer does and
 * checks that the handler it yields serves a request and that the scan registers the tracker.
 */
package com.e1c.g5rt.server.g5rt.http.webflux.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.e1c.chassis.app.instance.api.IInstanceProperties;
import com.e1c.g5rt.server.g5rt.http.webflux.ExchangeHandler;
import com.e1c.g5rt.server.g5rt.http.webflux.NoopFutureInterrupter;
import com.e1c.g5rt.server.webflux.support.proxy.ApplicationsProxy;
import com.e1c.g5rt.server.webflux.support.proxy.CommonProxy;
import com.e1c.g5rt.server.webflux.support.proxy.DefaultProxy;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

class RoutingTest {

	static String serve(String path, boolean forwarded) {
		MockServerHttpRequest.BaseBuilder<?> request = MockServerHttpRequest.get("http://localhost:8080" + path);
		if (forwarded) {
			// These give host h, scheme https, port 8443 and prefix /pre to the URIs the
			// application sees.
			request.header("X-Forwarded-Host", "h").header("X-Forwarded-Proto", "https").header("X-Forwarded-Port", "8443")
					.header("X-Forwarded-Prefix", "/pre");
		}
		StringBuilder seen = new StringBuilder();
		MockServerWebExchange exchange = Exchanges.run(request, false, r -> seen.append(' ').append(r.getBaseUri())
				.append(' ').append(r.getApplicationUri()).append(' ').append(r.getResourcePath()));
		return exchange.getResponse().getRawStatusCode() + seen.toString();
	}

	@Test
	void applicationsAndOtherPathsGoThroughTheirProxies() {
		assertEquals("200 https://h:8443/pre https://h:8443/pre/applications /app/x", serve("/applications/app/x", true));
		assertEquals("200 https://h:8443/pre https://h:8443/pre /other/x", serve("/other/x", true));
		// Although Exchanges.root hands /applicationsX the root /applications, the application URI
		// stays the base and the resource path keeps the whole /applicationsX.
		assertEquals("200 https://h:8443/pre https://h:8443/pre /applicationsX", serve("/applicationsX", true));
		// Without forwarding, the base keeps the request's own origin with a trailing slash.
		assertEquals("200 http://localhost:8080/ http://localhost:8080/ /other/x", serve("/other/x", false));
		assertEquals("200 http://localhost:8080/ http://localhost:8080/ /", serve("/", false));
	}

	@Test
	void theSpringContextMakesTheHandler() {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			// The same registrations as ExampleServer, so this checks the wiring the example
			// relies on.
			context.registerBean(IInstanceProperties.class, () -> () -> false);
			context.registerBean(Scheduler.class, Schedulers::boundedElastic);
			context.registerBean(ITimeService.class, () -> Instant::now);
			context.registerBean(CommonProxy.class);
			context.registerBean(ApplicationsProxy.class);
			context.registerBean(DefaultProxy.class);
			context.scan("com.e1c.g5rt.server.g5rt.http.webflux.internal");
			context.refresh();
			MockServerWebExchange exchange = Exchanges.run(MockServerHttpRequest.get("/"),
					context.getBean(ExchangeHandler.class), NoopFutureInterrupter.getInstance(),
					r -> r.getServerResponse().setStatusCode(202));
			assertEquals(202, exchange.getResponse().getRawStatusCode());
			// The scan registers exactly one tracker bean.
			assertEquals(1, context.getBeansOfType(WebfluxRequestTracker.class).size());
		}
	}
}
