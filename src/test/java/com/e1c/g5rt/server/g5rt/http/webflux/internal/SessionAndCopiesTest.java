/*
 * Checks how the WebFlux exchange handling keeps sessions and builds request copies. The first
 * test runs two requests over one mock session, so a value set by the first must be read by the
 * second, and invalidation must clear it and expire the session. The second test prints the parts
 * of a request and of its copies, each copy replacing one part, and compares them with expected
 * lines.
 */
package com.e1c.g5rt.server.g5rt.http.webflux.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5.rt.http.HttpEndpointBinding;
import com.e1c.g5.rt.http.HttpHeaders;
import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.QueryOptions;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpRequest;
import com.e1c.g5rt.server.g5rt.http.webflux.ExchangeHandler;
import com.e1c.g5rt.server.g5rt.http.webflux.NoopFutureInterrupter;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.mock.web.server.MockWebSession;

import reactor.core.scheduler.Schedulers;

class SessionAndCopiesTest {

	@Test
	void sessionKeepsAttributesBetweenRequestsUntilInvalidated() {
		ExchangeHandler handler = Exchanges.handler(false, Schedulers.boundedElastic(), new WebfluxRequestTracker());
		MockWebSession session = new MockWebSession();
		List<String> seen = new ArrayList<>();
		// Both passes share the same session object, so state from the first pass must survive
		// into the second.
		for (int i = 0; i < 2; i++) {
			MockServerWebExchange exchange = MockServerWebExchange.builder(MockServerHttpRequest.get("/s"))
					.session(session).build();
			handler.handle(exchange, "/", session, NoopFutureInterrupter.getInstance()).writeBody(request -> {
				seen.add(request.getSession().getId() + "=" + request.getSession().getAttribute("n"));
				// After the first add the list holds one entry and after the second add it holds
				// two, so this test tells the passes apart.
				if (seen.size() == 1) {
					request.getSession().setAttribute("n", 1);
				} else {
					request.getSession().invalidate();
					// The attribute is read after invalidate and must be null, which gives the
					// third expected entry.
					seen.add("" + request.getSession().getAttribute("n"));
				}
			}).block(Duration.ofSeconds(10));
		}
		assertEquals(List.of(session.getId() + "=null", session.getId() + "=1", "null"), seen);
		assertTrue(session.isExpired());
	}

	@Test
	void copiesReplaceOnlyTheirPart() {
		List<String> seen = new ArrayList<>();
		Exchanges.run(MockServerHttpRequest.get("http://localhost:8080/applications/app/x?a=1"), false, request -> {
			IServerHttpRequest r = (IServerHttpRequest) request;
			// The first element is the unchanged request, the baseline for the seven copies after
			// it.
			for (IServerHttpRequest c : List.of(r, r.shiftSegments(1),
					r.withQueryOptions(QueryOptions.parseEncodedString("b=2")), r.withResourcePath(ResourcePath.parse("z")),
					r.withEndpointBinding(new HttpEndpointBinding("https", "h", 8443)),
					r.withApplicationUri(HttpAbsoluteUri.fromUri(URI.create("http://o:1/p")), ResourcePath.parse("/q")),
					r.withMethod(HttpMethod.POST), r.withHeaders(new HttpHeaders(false).add("h", "v")))) {
				seen.add(c.getMethod() + " " + c.getApplicationUri() + " " + c.getResourcePath() + " " + c.getRequestUri()
						+ " " + c.getBaseUri() + " " + c.getHeaders().get("h") + " " + (c.getServerResponse() == r.getServerResponse()));
			}
		});
		// a is the application URI, q the resource path with the original query, and b the common
		// tail: the base URI, the absent header h and the shared response.
		String a = "http://localhost:8080/applications", q = "/app/x?a=1", b = " http://localhost:8080/ null true";
		// shiftSegments(1) moves /app into the application URI and leaves /x, with the request URI
		// unchanged. withEndpointBinding changes the application and request URIs but not the base
		// URI.
		assertEquals(List.of("GET " + a + " /app/x " + a + q + b, "GET " + a + "/app /x " + a + q + b,
				"GET " + a + " /app/x " + a + "/app/x?b=2" + b, "GET " + a + " /z " + a + "/z?a=1" + b,
				"GET https://h:8443/applications /app/x https://h:8443/applications" + q + b,
				"GET http://o:1/p /q http://o:1/p/q?a=1" + b, "POST " + a + " /app/x " + a + q + b,
				"GET " + a + " /app/x " + a + q + " http://localhost:8080/ v true"), seen);
	}
}
