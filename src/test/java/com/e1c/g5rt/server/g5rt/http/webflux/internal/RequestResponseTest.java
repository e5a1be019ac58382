/*
 * Checks the request view an application gets and how its response comes back through a mock
 * exchange. On the request side: URIs and resource path split at the applications root, plus
 * query, headers and cookies. On the response side: status, headers, Content-Length and body. Also
 * covered are response cookies, redirects, and errors thrown after part of the body was written.
 * The local run always sends a GET to /applications/app/x without details unless asked.
 */
package com.e1c.g5rt.server.g5rt.http.webflux.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5.rt.http.Cookie;
import com.e1c.g5.rt.http.HttpHeaders;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5.rt.http.errors.HttpErrorException;
import com.e1c.g5rt.appengine.core.http.espi.HttpServerRequest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpCookie;
import org.springframework.http.ResponseCookie;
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
		// The base URI is the server root with its slash. The application URI adds /applications,
		// and the resource path is the rest, /app/x. Both values of a stay in order. "x-test"
		// finds the X-Test header, so header names match regardless of case.
		assertEquals("GET http://localhost:8080/applications/app/x?a=1&a=2 http://localhost:8080/ "
				+ "http://localhost:8080/applications /app/x [1, 2] t v", seen.toString());
		assertEquals(201, exchange.getResponse().getRawStatusCode());
		assertEquals("o", exchange.getResponse().getHeaders().getFirst("X-Out"));
		// "hello" is 5 bytes, so the small body is sent with its length known.
		assertEquals("5", exchange.getResponse().getHeaders().getFirst("Content-Length"));
		assertEquals("hello", exchange.getResponse().getBodyAsString().block());
	}

	@Test
	void cookiesGoOutWithEncodedPathMaxAgeAndFlags() {
		MockServerWebExchange exchange = run(false, request -> request.getServerResponse()
				.addCookie(new Cookie("a", "1", null, "/é\uD83D\uDE00", Exchanges.NOW.plusSeconds(30), true, true, false))
				.addCookie(new Cookie("d", "", null, null, Exchanges.NOW.plusSeconds(30), false, false, true))
				.addCookie(new Cookie("p", "1", null, null, Exchanges.NOW.minusSeconds(30), false, false, false)));
		StringBuilder out = new StringBuilder();
		for (String name : new String[] { "a", "d", "p" }) {
			ResponseCookie c = exchange.getResponse().getCookies().getFirst(name);
			out.append(c.getPath() + " " + c.getMaxAge() + " " + c.isSecure() + " " + c.isHttpOnly() + "; ");
		}
		// The path is percent-encoded as UTF-8: é becomes %C3%A9 and the surrogate pair becomes
		// %F0%9F%98%80. Max-age is the expiry minus NOW, so +30 s gives PT30S and a past expiry
		// gives PT0S. The empty-valued d also gets PT0S despite its future expiry.
		assertEquals("/%C3%A9%F0%9F%98%80 PT30S true true; null PT0S false false; null PT0S false false; ",
				out.toString());
	}

	@Test
	void redirectAnswers303WithLocation() {
		// A relative target stays as given in Location, with status 303.
		MockServerWebExchange exchange = run(false, request -> request.getServerResponse().sendRedirect("/y?b=1"));
		assertEquals("303 /y?b=1", exchange.getResponse().getRawStatusCode() + " "
				+ exchange.getResponse().getHeaders().getFirst("Location"));
		exchange = run(false, request -> request.getServerResponse()
				.sendRedirect(request.getApplicationUri().appendPath(ResourcePath.parse("é"))));
		// appendPath percent-encodes the é of the new segment in the Location URI.
		assertEquals("303 http://localhost:8080/applications/%C3%A9", exchange.getResponse().getRawStatusCode() + " "
				+ exchange.getResponse().getHeaders().getFirst("Location"));
	}

	@Test
	void errorsReplaceThePartBodyWritten() {
		MockServerWebExchange exchange = run(false, request -> {
			write(request, "part");
			throw new HttpErrorException(409, "conflict é", new HttpHeaders(false).add("X-E", "e"));
		});
		// The 409 replaces "part" with its message: "conflict é" is 8 + 1 + 2 = 11 bytes. The
		// exception's own header X-E is sent too.
		assertEquals("409 11 conflict é e", answer(exchange) + " " + exchange.getResponse().getHeaders().getFirst("X-E"));
		Consumer<HttpServerRequest> failing = request -> {
			write(request, "part");
			throw new IllegalStateException("boom");
		};
		// A plain failure without details answers 500 with an empty body of length 0; the written
		// "part" is dropped.
		assertEquals("500 0 ", answer(run(false, failing)));
		// With details the body is the stack trace. The limit of 3 keeps the body whole although
		// it contains spaces, and its UTF-8 byte count must equal Content-Length.
		String[] details = answer(run(true, failing)).split(" ", 3);
		assertTrue(details[2].startsWith("java.lang.IllegalStateException: boom") && details[2].contains("\tat "));
		assertEquals(details[2].getBytes(StandardCharsets.UTF_8).length + "", details[1]);
	}

	private static MockServerWebExchange run(boolean showDetails, Consumer<HttpServerRequest> application) {
		return Exchanges.run(MockServerHttpRequest.get("http://localhost:8080/applications/app/x"), showDetails, application);
	}

	private static void write(HttpServerRequest request, String text) {
		try {
			request.getServerResponse().content().write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Status, Content-Length and body. */
	private static String answer(MockServerWebExchange exchange) {
		// Spring reports Content-Length as -1 when the header is absent; defaultIfEmpty prints an
		// empty body as "".
		return exchange.getResponse().getRawStatusCode() + " " + exchange.getResponse().getHeaders().getContentLength()
				+ " " + exchange.getResponse().getBodyAsString().defaultIfEmpty("").block();
	}
}
