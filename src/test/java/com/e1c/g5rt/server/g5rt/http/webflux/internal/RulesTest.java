/*
 * Checks response rules and request cookies. Header names listed in Trailer go only to the
 * trailing view, and a committed response refuses changes to either view. Setting headers from
 * several values keeps every value, and the iterator removes a single value. A 3 MiB body written
 * in 4000-byte pieces arrives whole and in order, both under demand of one buffer at a time and
 * under a real server's demand. Cookie lookups cover duplicates, misses and rejected names.
 */
package com.e1c.g5rt.server.g5rt.http.webflux.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.e1c.g5.rt.http.HttpHeaderEntry;
import com.e1c.g5.rt.http.HttpHeaders;
import com.e1c.g5.rt.http.IRequestCookies;
import com.e1c.g5rt.appengine.core.http.espi.HttpServerRequest;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpResponse;
import com.e1c.g5rt.server.g5rt.http.webflux.ExchangeHandler;
import com.e1c.g5rt.server.g5rt.http.webflux.NoopFutureInterrupter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpCookie;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import reactor.core.scheduler.Schedulers;
import reactor.netty.DisposableServer;
import reactor.netty.http.client.HttpClient;

class RulesTest {

	/**
	 * 3 << 20 is 3145728 bytes, 3 MiB.
	 */
	static final byte[] BODY = new byte[3 << 20];
	static {
		for (int i = 0; i < BODY.length; i++) {
			// The pattern repeats every 251 bytes. 4000 mod 251 is 235, not 0, so consecutive
			// 4000-byte pieces differ, and a dropped or reordered piece changes the result.
			BODY[i] = (byte) (i % 251);
		}
	}

	static final Consumer<HttpServerRequest> WRITER = request -> {
		try {
			// 3145728 bytes in 4000-byte writes makes 787 writes, the last one 1728 bytes.
			for (int i = 0; i < BODY.length; i += 4000) {
				request.getServerResponse().content().write(BODY, i, Math.min(4000, BODY.length - i));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	};

	static List<String> names(HttpHeaders headers) {
		return headers.entries().stream().map(HttpHeaderEntry::getName).collect(Collectors.toList());
	}

	@Test
	void trailingNamesGoOnlyToTheTrailingViewAndACommittedResponseRefusesChanges() {
		AtomicReference<IServerHttpResponse> response = new AtomicReference<>();
		Exchanges.run(MockServerHttpRequest.get("/"), false, request -> {
			response.set(request.getServerResponse());
			request.getServerResponse().headers().set("Trailer", "X-T,X-U").add("X-A", "a").add("X-T", "t").add("X-U", "u");
		});
		// Trailer and X-A stay, plus the content-length the handler adds; X-T and X-U, named in
		// Trailer, leave the ordinary headers.
		assertEquals(List.of("Trailer", "X-A", "content-length"), names(response.get().headers()));
		assertEquals(List.of("X-T", "X-U"), names(response.get().trailingHeaders()));
		// Once the application has returned, the response is committed and both header views throw
		// IllegalStateException on change.
		assertTrue(response.get().isCommitted());
		assertThrows(IllegalStateException.class, () -> response.get().headers().add("X-B", "b"));
		assertThrows(IllegalStateException.class, () -> response.get().trailingHeaders().set("X-T", "v"));
	}

	@Test
	void headersSetFromSeveralValuesKeepThemAllAndTheIteratorRemovesOneValue() {
		MockServerWebExchange exchange = Exchanges.run(MockServerHttpRequest.get("/"), false, request -> {
			HttpHeaders headers = request.getServerResponse().headers().add("X-A", "old").add("X-C", "c")
					.set("X-A", List.of("1", "2")).set(new HttpHeaders(false).add("X-B", "3").add("X-B", "4"));
			for (Iterator<HttpHeaderEntry> entries = headers.iterator(); entries.hasNext();) {
				if (List.of("2", "4", "c").contains(entries.next().getValue())) {
					entries.remove();
				}
			}
		});
		assertEquals(List.of("1"), exchange.getResponse().getHeaders().get("X-A"));
		assertEquals(List.of("3"), exchange.getResponse().getHeaders().get("X-B"));
		assertFalse(exchange.getResponse().getHeaders().containsKey("X-C"));
	}

	@Test
	void aBodyOfSeveralMegabytesInManyWritesArrivesInOrderUnderAnyDemand() {
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/"));
		// limitRate(1) requests one buffer at a time, the slowest demand. Each buffer is copied
		// and released before the next is asked for.
		exchange.getResponse().setWriteHandler(body -> body.limitRate(1).doOnNext(buffer -> {
			byte[] bytes = new byte[buffer.readableByteCount()];
			buffer.read(bytes);
			DataBufferUtils.release(buffer);
			received.write(bytes, 0, bytes.length);
		}).then());
		ExchangeHandler handler = Exchanges.handler(false, Schedulers.boundedElastic(), new WebfluxRequestTracker());
		handler.handle(exchange, "/", exchange.getSession().block(), NoopFutureInterrupter.getInstance()).writeBody(WRITER)
				.block(Duration.ofSeconds(30));
		assertArrayEquals(BODY, received.toByteArray());
		// a real server's own demand
		DisposableServer server = Exchanges.serve(handler, WRITER);
		try {
			byte[] got = HttpClient.create().get().uri("http://127.0.0.1:" + server.port() + "/big").responseContent()
					.aggregate().asByteArray().block(Duration.ofSeconds(30));
			assertArrayEquals(BODY, got);
		} finally {
			server.disposeNow();
		}
	}

	@Test
	void requestCookiesLookUpByName() {
		IRequestCookies cookies = ServerRequestCookies.of(MockServerHttpRequest.get("/")
				.cookie(new HttpCookie("a", "1"), new HttpCookie("a", "2"), new HttpCookie("b", "3")).build());
		// get answers the first of duplicate cookies, and getAll answers all of them in order. A
		// missing name gives null or an empty list, and size counts distinct names, 2 here.
		assertEquals("1", cookies.get("a"));
		assertEquals(List.of("1", "2"), cookies.getAll("a"));
		assertNull(cookies.get("z"));
		assertEquals(List.of(), cookies.getAll("z"));
		assertTrue(cookies.contains("b"));
		assertFalse(cookies.contains("z"));
		assertEquals(2, cookies.size());
		// An empty or null name is rejected with IllegalArgumentException rather than treated as a
		// miss.
		assertThrows(IllegalArgumentException.class, () -> cookies.get(""));
		assertThrows(IllegalArgumentException.class, () -> cookies.getAll(null));
		assertThrows(IllegalArgumentException.class, () -> cookies.contains(""));
	}
}
