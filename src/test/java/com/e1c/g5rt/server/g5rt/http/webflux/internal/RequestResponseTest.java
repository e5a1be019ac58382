package com.e1c.g5rt.server.g5rt.http.webflux.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpCookie;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

class RequestResponseTest {

	@Test
	void getReachesTheApplicationAndItsAnswerComesBack() {
		StringBuilder seen = new StringBuilder();
		MockServerWebExchange exchange = Exchanges.run(
				MockServerHttpRequest.get("http://localhost:8080/applications/app/x?a=1&a=2").header("X-Test", "t")
						.cookie(new HttpCookie("c", "v")),
				false, request -> {
					seen.append(request.getMethod()).append(' ').append(request.getRequestUri()).append(' ')
							.append(request.getBaseUri()).append(' ').append(request.getApplicationUri()).append(' ')
							.append(request.getResourcePath()).append(' ').append(request.getQueryOptions().getAll("a"))
							.append(' ').append(request.getHeaders().get("x-test")).append(' ')
							.append(request.getCookies().get("c"));
					request.getServerResponse().setStatusCode(201).headers().add("X-Out", "o");
					try {
						request.getServerResponse().content().write("hello".getBytes(StandardCharsets.UTF_8));
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				});
		assertEquals("GET http://localhost:8080/applications/app/x?a=1&a=2 http://localhost:8080/ "
				+ "http://localhost:8080/applications /app/x [1, 2] t v", seen.toString());
		assertEquals(201, exchange.getResponse().getRawStatusCode());
		assertEquals("o", exchange.getResponse().getHeaders().getFirst("X-Out"));
		assertEquals("5", exchange.getResponse().getHeaders().getFirst("Content-Length"));
		assertEquals("hello", exchange.getResponse().getBodyAsString().block());
	}
}
