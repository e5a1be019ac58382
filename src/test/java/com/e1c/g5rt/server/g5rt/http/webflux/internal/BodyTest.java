/*
 * Checks how the module moves request and response bodies. One real server on a loopback port,
 * started once and shared, echoes a large random body, so Reactor Netty's own demand drives both
 * directions. A mock exchange checks that a body the application leaves unread is still consumed
 * to its end. Form posts check that url-encoded fields join the query options and that bad
 * encoding answers 400. The app routes by resource path and writes its answer in 1000-byte pieces,
 * so the response stream sees many small writes.
 */
package com.e1c.g5rt.server.g5rt.http.webflux.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appengine.core.http.espi.HttpServerRequest;
import com.e1c.g5rt.server.g5rt.http.webflux.ExchangeHandler;
import com.e1c.g5rt.server.g5rt.http.webflux.NoopFutureInterrupter;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.netty.DisposableServer;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.client.HttpClientResponse;
import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

/** Request and response bodies; the big ones over a real server, so real demand drives them. */
class BodyTest {

	/** Past the request body's 100 KB buffer and the response body's 64 KiB one. */
	private static final byte[] BIG = new byte[300 * 1024];
	/**
	 * Shared by every test: started in start and disposed in stop.
	 */
	private static DisposableServer server;

	@BeforeAll
	static void start() {
		// The fixed seed gives BIG the same bytes on every run, so a failure reproduces.
		new Random(1).nextBytes(BIG);
		ExchangeHandler handler = Exchanges.handler(false, Schedulers.boundedElastic(), new WebfluxRequestTracker());
		server = Exchanges.serve(handler, BodyTest::app);
	}

	@AfterAll
	static void stop() {
		server.disposeNow();
	}

	/** "/echo" sends the body back, "/form" the options "a" and "b", others "ok", leaving the body unread. */
	private static void app(HttpServerRequest request) {
		try {
			String path = request.getResourcePath().toString();
			// "/echo" reads the whole body, which for BIG runs past the request buffer, so the
			// read must wait for more of the body to arrive. "/form" prints the list from
			// getAll("a") followed by the single value of "b".
			byte[] out = path.equals("/echo") ? request.getInputStream().readAllBytes()
					: (path.equals("/form") ? request.getQueryOptions().getAll("a") + request.getQueryOptions().get("b")
							: "ok").getBytes(StandardCharsets.UTF_8);
			OutputStream content = request.getServerResponse().content();
			// Writes in pieces of at most 1000 bytes. For BIG's 307200 bytes that is 308 writes,
			// the last one 200 bytes.
			for (int i = 0; i < out.length; i += 1000) {
				content.write(out, i, Math.min(1000, out.length - i));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static Tuple2<HttpClientResponse, byte[]> post(String path, String contentType, byte[] body) {
		// defaultIfEmpty turns an empty response body into an empty array, so the tuple is still
		// built. The 10-second block makes a hang fail the test.
		return HttpClient.create().headers(h -> h.set("Content-Type", contentType)).post()
				.uri("http://127.0.0.1:" + server.port() + path).send(Mono.just(Unpooled.wrappedBuffer(body)))
				.responseSingle((response, content) -> content.asByteArray().defaultIfEmpty(new byte[0])
						.map(bytes -> Tuples.of(response, bytes)))
				.block(Duration.ofSeconds(10));
	}

	private static String answer(Tuple2<HttpClientResponse, byte[]> answer) {
		// Gives "status Content-Length body"; Content-Length prints as null when the header is
		// absent.
		return answer.getT1().status().code() + " " + answer.getT1().responseHeaders().get("Content-Length") + " "
				+ new String(answer.getT2(), StandardCharsets.UTF_8);
	}

	@Test
	void bigBodyIsReadWholeAndStreamedBackWhole() {
		Tuple2<HttpClientResponse, byte[]> answer = post("/echo", "application/octet-stream", BIG);
		// No Content-Length on the big echo shows the response was streamed rather than sized
		// before sending.
		assertEquals("200 null", answer.getT1().status().code() + " " + answer.getT1().responseHeaders().get("Content-Length"));
		assertArrayEquals(BIG, answer.getT2());
	}

	@Test
	void unreadBodyIsDrainedToItsEnd() {
		AtomicBoolean ended = new AtomicBoolean();
		// 300 buffers of 1024 bytes make up exactly BIG's 307200 bytes. doOnComplete flips ended
		// only once the subscriber has taken every buffer.
		MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.post("http://localhost/x")
				.body(Flux.range(0, 300).map(i -> DefaultDataBufferFactory.sharedInstance
						.wrap(Arrays.copyOfRange(BIG, i * 1024, i * 1024 + 1024))).doOnComplete(() -> ended.set(true))));
		Exchanges.handler(false, Schedulers.boundedElastic(), new WebfluxRequestTracker())
				.handle(exchange, "/", exchange.getSession().block(), NoopFutureInterrupter.getInstance())
				.writeBody(BodyTest::app).block(Duration.ofSeconds(10));
		assertEquals("ok", exchange.getResponse().getBodyAsString().block());
		// ended shows the handler drained the body the app never read, all the way to its end.
		assertTrue(ended.get());
	}

	@Test
	void formFieldsFollowTheQueryAndAMalformedFormIs400() {
		String form = "application/x-www-form-urlencoded";
		// The query's a=1 comes first, then the form's b=2 and a=%C3%A9, which decodes to é. The
		// app writes "[1, é]2": four bytes, two for é, and two more, so Content-Length is 8.
		assertEquals("200 8 [1, é]2", answer(post("/form?a=1", form, "b=2&a=%C3%A9".getBytes(StandardCharsets.UTF_8))));
		// "%zz" is not valid percent-encoding, so parsing the form fails and the answer is 400.
		assertEquals(400, post("/form", form, "a=%zz".getBytes(StandardCharsets.UTF_8)).getT1().status().code());
	}
}
