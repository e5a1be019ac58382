/*
 * Adapts a Spring WebFlux exchange to the IServerHttpResponse contract. Status, headers and
 * cookies go straight into the exchange response. Body bytes flow from the OutputStream returned
 * by content, through a BufferedStream, into a Flux that the exchange writes. The constructor
 * passes FluxEmitter to writeWith, so the emitter gets its sink only when that flux is subscribed
 * through the mono kept as writeCompletion. ChunkSink is the bridge between the two sides: it
 * blocks writers on downstream demand, forwards buffers, completion and errors, and closes the
 * request body first. A response with neither a transfer-encoding nor a content-length header
 * counts as unframed (caching mode), and this changes how commit and reset behave.
 */
package com.e1c.g5rt.server.g5rt.http.webflux.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.Cookie;
import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5.rt.http.HttpHeaderEntry;
import com.e1c.g5.rt.http.HttpHeaders;
import com.e1c.g5.rt.http.IHttpHeaders;
import com.e1c.g5.rt.http.errors.StreamClosedException;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpResponse;
import com.e1c.g5rt.server.webflux.support.streams.BufferedStream;
import com.e1c.g5rt.server.webflux.support.streams.StreamSink;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;
import reactor.core.publisher.Mono;
import reactor.netty.channel.AbortedException;

/**
 * The Webflux {@link IServerHttpResponse} implementation.
 */
final class WebfluxHttpResponse implements IServerHttpResponse {

	private static final Logger log = LoggerFactory.getLogger(WebfluxHttpResponse.class);
	private static final String transferEncodingHeader = "transfer-encoding";
	private static final String contentLengthHeader = "content-length";
	private static final String trailerHeader = "trailer";
	private final ServerWebExchange exchange;
	private final Mono<Void> writeCompletion;
	private final StreamHolder streams;
	private final CookieConverter cookieConverter;
	private WebFluxHttpRequest request;

	/**
	 * A factory method for creating new state instance.
	 *
	 * @param serverWebExchange the exchange instance, should no be {@code null}.
	 * @param timeService the time service, should no be {@code null}.
	 * @return the newly created {@link WebfluxHttpResponse} instance.
	 * @throws IllegalArgumentException if {@code serverWebExchange} is {@code null}.
	 */
	static WebfluxHttpResponse create(ServerWebExchange serverWebExchange, ITimeService timeService) {
		if (serverWebExchange == null) {
			throw new IllegalArgumentException("serverWebExchange must not be null.");
		}
		// Set default HTTP status code.
		serverWebExchange.getResponse().setStatusCode(HttpStatus.OK);
		// Starting without transfer-encoding leaves the response unframed, so isUnframed holds
		// until a length or encoding header is set.
		serverWebExchange.getResponse().getHeaders().remove(transferEncodingHeader); // default behavior
		return new WebfluxHttpResponse(serverWebExchange, timeService);
	}

	/**
	 * Hidden constructor.
	 *
	 * @param exchange the exchange instance, should no be {@code null}.
	 * @param timeService the time service, should no be {@code null}.
	 */
	private WebfluxHttpResponse(ServerWebExchange exchange, ITimeService timeService) {
		// The latch is released once Flux.create hands FluxEmitter its sink, which happens only
		// when the flux is subscribed; ChunkSink.await blocks on it until then.
		FluxEmitter emitter = new FluxEmitter(new CountDownLatch(1));
		this.exchange = exchange;
		this.writeCompletion = exchange.getResponse().writeWith(Flux.create(emitter));
		this.streams = new StreamHolder(emitter);
		this.cookieConverter = new CookieConverter(timeService);
	}

	@Override
	public int statusCode() {
		HttpStatus statusCode = exchange.getResponse().getStatusCode();
		if (statusCode == null) {
			throw new UnsupportedOperationException(
					"Developer error: response status code should have been defined. Check construction of the corresponding request instance.");
		}
		return statusCode.value();
	}

	@Override
	public String reasonPhrase() {
		HttpStatus statusCode = exchange.getResponse().getStatusCode();
		if (statusCode == null) {
			throw new UnsupportedOperationException(
					"Developer error: response status code should have been defined. Check construction of the corresponding request instance.");
		}
		return statusCode.getReasonPhrase();
	}

	@Override
	public HttpHeaders headers() {
		// Each call builds a fresh view over the exchange's live header map, so a change made
		// through one view is seen by every other view.
		return new ResponseHeaders(true, false);
	}

	@Override
	public void setContentType(ContentType contentType) {
		this.headers().setContentType(contentType);
	}

	@Override
	public HttpHeaders trailingHeaders() {
		// Uses the same live map, but only entries and iteration are limited to the names listed
		// in the trailer header; get, contains and names are not filtered.
		return new ResponseHeaders(true, true);
	}

	/**
	 * Returns the write completion mono instance.
	 *
	 * @return the write completion mono instance.
	 */
	Mono<Void> getWriteCompletion() {
		return writeCompletion;
	}

	boolean isUnframed() {
		// For example, once ChunkSink.setContentLength stores content-length, this turns false and
		// resetBuffered starts throwing.
		return !headers().contains(transferEncodingHeader) && !headers().contains(contentLengthHeader);
	}

	/**
	 * Associates this response with the given request instance.
	 *
	 * @param request the request instance to associate with.
	 */
	void setRequest(WebFluxHttpRequest request) {
		// Must be set before the body sink writes, completes or fails, because ChunkSink
		// dereferences it to close the request body.
		this.request = request;
	}

	public StreamOutputAdapter getResponseBuffer() {
		return streams.responseBuffer;
	}

	@Override
	public IServerHttpResponse setStatusCode(int statusCode) {
		ServerHttpResponse response = exchange.getResponse();
		if (response.isCommitted()) {
			throw new IllegalStateException("Response has been committed already.");
		}
		response.setRawStatusCode(statusCode);
		return this;
	}

	@Override
	public IServerHttpResponse addCookie(Cookie cookie) {
		if (cookie == null) {
			throw new IllegalArgumentException("Cookie must not be null");
		}
		ServerHttpResponse response = exchange.getResponse();
		if (response.isCommitted()) {
			throw new IllegalStateException("Response has been committed already.");
		}
		response.addCookie(cookieConverter.toResponseCookie(cookie));
		return this;
	}

	@Override
	public IServerHttpResponse addCookies(Iterable<Cookie> cookies) {
		if (cookies == null) {
			throw new IllegalArgumentException("Cookies must not be null");
		}
		// Cookies are added one by one, so a null element or a commit partway through throws after
		// the earlier cookies were already added.
		cookies.forEach(this::addCookie);
		return this;
	}

	@Override
	public void sendRedirect(HttpAbsoluteUri location) {
		redirect(location.toEncodedString());
	}

	@Override
	public void sendRedirect(String location) {
		redirect(location);
	}

	@Override
	public void reset() {
		// Only status and headers go back to their defaults; the body buffer is left as it is,
		// unlike in resetBuffered.
		if (isCommitted()) {
			throw new IllegalStateException("Response has been committed already.");
		}
		ServerHttpResponse response = exchange.getResponse();
		response.setStatusCode(HttpStatus.OK);
		response.getHeaders().clear();
	}

	/**
	 * Resets the response state to the initial one while in response caching mode. The cached response body is
	 * cancelled.
	 *
	 * @throws IllegalStateException if the current mode is not response caching.
	 */
	void resetBuffered() {
		// The unframed check runs before anything changes, so a framed response is left intact
		// when this throws.
		if (!isUnframed()) {
			throw new IllegalStateException("Method must be called only in response caching mode.");
		}
		ServerHttpResponse response = exchange.getResponse();
		streams.responseBuffer.cancel();
		response.setStatusCode(HttpStatus.OK);
		response.getHeaders().clear();
	}

	/**
	 * Sends the redirection response.
	 *
	 * @param location the redirection location.
	 */
	private void redirect(String location) {
		// Spring's setStatusCode returns false once the response is committed, so that return
		// value serves as the commit check; 303 makes the client follow up with a GET.
		if (!exchange.getResponse().setStatusCode(HttpStatus.SEE_OTHER)) { // HTTP/1.1
			throw new IllegalStateException("Response has been committed already.");
		}
		exchange.getResponse().getHeaders().setLocation(URI.create(location));
		try {
			// Closing the body ends the response with no content so the redirect goes out; a
			// stream that is already closed or a connection that is already aborted is expected
			// here and ignored.
			content().close();
		} catch (StreamClosedException | AbortedException ex) {
			// ignore
		} catch (IOException ex) {
			log.warn("Failed to close stream", ex);
		}
	}

	@Override
	public boolean isCommitted() {
		// An unframed response also counts as committed when its body buffer was aborted, even if
		// the exchange itself has not committed yet.
		return exchange.getResponse().isCommitted() || isUnframed() && streams.responseBuffer.isAborted();
	}

	@Override
	public OutputStream content() {
		return getResponseBuffer();
	}

	/**
	 * HttpHeaders view backed by the exchange response headers rather than its own storage; every
	 * mutator refuses changes once the response is committed and returns a fresh headers() view,
	 * not this object.
	 */
	private class ResponseHeaders extends HttpHeaders {

		private final boolean trailing;

		ResponseHeaders(boolean allowOperations, boolean trailing) {
			super(allowOperations);
			this.trailing = trailing;
		}

		@Nullable
		@Override
		public String get(String name) {
			return exchange.getResponse().getHeaders().getFirst(name);
		}

		@Override
		public List<String> getAll(String key) {
			return exchange.getResponse().getHeaders().get(key);
		}

		@Override
		public List<HttpHeaderEntry> entries() {
			// Trailer names come from the trailer header split on commas, so "X-Sum,X-Len" gives
			// {X-Sum, X-Len}; without that header the set is empty, and then a trailing view
			// yields nothing while a normal view yields every header.
			Set<String> trailerHeaderNames = Set.of();
			String trailerHeader = exchange.getResponse().getHeaders().getFirst(WebfluxHttpResponse.trailerHeader);
			if (trailerHeader != null) {
				trailerHeaderNames = new HashSet<>(Arrays.asList(trailerHeader.split(",")));
			}
			List<HttpHeaderEntry> entries = new ArrayList<>();
			for (var entry : exchange.getResponse().getHeaders().entrySet()) {
				if (!trailing && trailerHeaderNames.contains(entry.getKey())) {
					continue;
				}
				if (trailing && !trailerHeaderNames.contains(entry.getKey())) {
					continue;
				}
				// A header with several values becomes one entry per value, so Vary: [Accept,
				// Origin] yields two entries named Vary.
				if (entry.getValue().size() == 1) {
					entries.add(new HttpHeaderEntry(entry.getKey(), entry.getValue().get(0)));
				} else {
					for (var value : entry.getValue()) {
						entries.add(new HttpHeaderEntry(entry.getKey(), value));
					}
				}
			}
			return entries;
		}

		@Override
		public boolean contains(String key) {
			return exchange.getResponse().getHeaders().containsKey(key);
		}

		@Override
		public Set<String> names() {
			return exchange.getResponse().getHeaders().keySet();
		}

		@Override
		public HttpHeaders add(String name, Object value) {
			if (WebfluxHttpResponse.this.isCommitted()) {
				throw new IllegalStateException("Can't change headers (response has been committed).");
			}
			if (name == null || name.isBlank()) {
				throw new IllegalArgumentException("Header name must not be blank.");
			}
			// The value is stored as its toString text, so any object is accepted as long as that
			// text is not blank.
			if (value == null || value.toString().isBlank()) {
				throw new IllegalArgumentException("Header value must not be blank.");
			}
			exchange.getResponse().getHeaders().add(name, value.toString());
			return WebfluxHttpResponse.this.headers();
		}

		@Override
		public HttpHeaders add(String name, Iterable<?> values) {
			// Each value goes through the single-value add, so one blank value throws after the
			// earlier values were already stored.
			for (var value : values) {
				add(name, value.toString());
			}
			return WebfluxHttpResponse.this.headers();
		}

		@Override
		public HttpHeaders add(IHttpHeaders headers) {
			for (var entry : headers.entries()) {
				add(entry.getName(), entry.getValue());
			}
			return WebfluxHttpResponse.this.headers();
		}

		@Override
		public HttpHeaders set(String name, Object value) {
			if (WebfluxHttpResponse.this.isCommitted()) {
				throw new IllegalStateException("Can't change headers (response has been committed).");
			}
			if (name == null || name.isBlank()) {
				throw new IllegalArgumentException("Header name must not be blank.");
			}
			if (value == null || value.toString().isBlank()) {
				throw new IllegalArgumentException("Header value must not be blank.");
			}
			exchange.getResponse().getHeaders().set(name, value.toString());
			return WebfluxHttpResponse.this.headers();
		}

		@Override
		public HttpHeaders set(String name, Iterable<?> values) {
			// Removing first makes this a replacement, so an empty iterable simply deletes the
			// header.
			remove(name);
			for (var value : values) {
				add(name, value.toString());
			}
			return WebfluxHttpResponse.this.headers();
		}

		@Override
		public HttpHeaders set(IHttpHeaders headers) {
			// Only the names present in the argument are replaced; other headers on the response
			// stay as they are.
			for (var name : headers.names()) {
				set(name, headers.getAll(name));
			}
			return WebfluxHttpResponse.this.headers();
		}

		@Override
		public HttpHeaders remove(String name) {
			if (WebfluxHttpResponse.this.isCommitted()) {
				throw new IllegalStateException("Can't change headers (response has been committed).");
			}
			if (name == null || name.isBlank()) {
				throw new IllegalArgumentException("Header name must not be blank.");
			}
			exchange.getResponse().getHeaders().remove(name);
			return WebfluxHttpResponse.this.headers();
		}

		@Override
		public HttpHeaders clear() {
			if (WebfluxHttpResponse.this.isCommitted()) {
				throw new IllegalStateException("Can't change headers (response has been committed).");
			}
			exchange.getResponse().getHeaders().clear();
			return WebfluxHttpResponse.this.headers();
		}

		@Override
		public Iterator<HttpHeaderEntry> iterator() {
			// The iterator walks a snapshot list, so removing through it changes the live headers
			// without disturbing the iteration.
			var entries = entries();
			return new Iterator<>() {

				final Iterator<HttpHeaderEntry> iterator = entries.iterator();
				HttpHeaderEntry current;

				@Override
				public boolean hasNext() {
					return iterator.hasNext();
				}

				@Override
				public HttpHeaderEntry next() {
					current = iterator.next();
					return current;
				}

				@Override
				public void remove() {
					if (current == null) {
						throw new IllegalStateException("next should have been called.");
					}
					if (WebfluxHttpResponse.this.isCommitted()) {
						throw new IllegalStateException("Can't change headers (response has been committed).");
					}
					// Removal drops one occurrence of the current value and writes the rest back,
					// so [a, b, a] with current a becomes [b, a]; removing the last value deletes
					// the header through set.
					List<String> values = new ArrayList<>(exchange.getResponse().getHeaders().getOrEmpty(current.getName()));
					values.remove(current.getValue());
					ResponseHeaders.this.set(current.getName(), values);
				}
			};
		}

		@Override
		public String toString() {
			return exchange.getResponse().getHeaders().toString();
		}

		@Nullable
		public ContentType contentType() {
			MediaType mt = exchange.getResponse().getHeaders().getContentType();
			if (mt == null) {
				return null;
			}
			return ContentType.parse(mt.toString());
		}

		@Override
		public int size() {
			// Counts distinct header names, not values, so two Set-Cookie values count as one.
			return exchange.getResponse().getHeaders().toSingleValueMap().size();
		}

		@Override
		public void setContentType(ContentType contentType) {
			if (WebfluxHttpResponse.this.isCommitted()) {
				throw new IllegalStateException("Can't change headers (response has been committed).");
			}
			if (contentType == null) {
				throw new IllegalArgumentException("contentType must not be null.");
			}
			// The content type is converted through its text form, so that text must also parse as
			// a Spring MediaType.
			exchange.getResponse().getHeaders().setContentType(MediaType.parseMediaType(contentType.toString()));
		}
	}

	/**
	 * A container for streams.
	 */
	private final class StreamHolder {

		/**
		 * The response body buffer.
		 */
		private final StreamOutputAdapter responseBuffer = StreamOutputAdapter.wrap(new BufferedStream(new ChunkSink()));
		/**
		 * The response body flux emitter.
		 */
		private final FluxEmitter emitter;

		StreamHolder(FluxEmitter emitter) {
			this.emitter = emitter;
		}

		/**
		 * Passes the buffered response body to the flux emitter.
		 */
		private class ChunkSink implements StreamSink {

			@Override
			public void setContentLength(int contentLength) {
				if (contentLength < 0) {
					throw new IllegalArgumentException("length must not be null");
				}
				// Setting content-length frames the body, so from here on isUnframed and
				// isUnframedBody report false.
				exchange.getResponse().getHeaders().set(contentLengthHeader, Integer.toString(contentLength));
			}

			@Override
			public void complete() {
				// The request body is closed before the response flux completes, as in write and
				// error.
				request.closeBody();
				emitter.complete();
			}

			@Override
			public DataBuffer allocate(byte[] octets, int offset, int len) {
				// Copies len bytes starting at offset into a new buffer from the response's
				// factory, so the caller may reuse its array.
				DataBuffer buffer = exchange.getResponse().bufferFactory().allocateBuffer(len);
				buffer.write(octets, offset, len);
				return buffer;
			}

			@Override
			public DataBuffer wrap(byte[] octets) {
				if (octets == null) {
					throw new IllegalArgumentException("octets must not be null.");
				}
				// wrap shares the array instead of copying it, so its contents must not change
				// while the buffer is pending.
				return exchange.getResponse().bufferFactory().wrap(octets);
			}

			@Override
			public void write(DataBuffer buffer) {
				// Release the request body before the buffer is emitted.
				request.closeBody();
				if (buffer == null) {
					throw new IllegalArgumentException("buffer must not be null.");
				}
				emitter.emit(buffer);
			}

			@Override
			public void request(int n) {
				// Requests from the stream side and Reactor's own onRequest calls add to the same
				// demand counter.
				emitter.addDemand(n);
			}

			@Override
			public void error(Exception ex) {
				request.closeBody();
				if (ex == null) {
					throw new IllegalArgumentException("Exception must not be null.");
				}
				emitter.fail(ex);
			}

			@Override
			public int requested() {
				// Blocks until demand is available and hands all of it to the caller at once.
				return emitter.takeDemand();
			}

			@Nullable
			@Override
			public IOException getError() {
				return emitter.getError();
			}

			@Override
			public boolean isCancelled() {
				return emitter.isCancelled();
			}

			@Override
			public void await() {
				// Blocks until the flux has been subscribed and its sink bound; emit and complete
				// throw if they are called before that.
				emitter.awaitEmitter();
			}

			@Override
			public boolean isUnframedBody() {
				return isUnframed();
			}
		}
	}

	/**
	 * A container for the flux emitter.
	 */
	private static class FluxEmitter implements Consumer<FluxSink<DataBuffer>> {

		/**
		 * One shared instance is recorded on disposal; because fail keeps only the first error, a
		 * real failure reported earlier is not overwritten by it.
		 */
		private static final StreamClosedException CLOSED_EXCEPTION = new StreamClosedException(
				IMessageList.Messages.channelClosed());

		private final CountDownLatch latch;
		private final Object emitterLock = new Object();
		private final Object demandLock = new Object();
		/**
		 * volatile lets emit, complete and isCancelled read the sink without taking emitterLock.
		 */
		@GuardedBy("emitterLock")
		private volatile FluxSink<DataBuffer> sink;
		@GuardedBy("emitterLock")
		private volatile IOException error;
		/**
		 * The outstanding request count; Long.MAX_VALUE is sticky and means unbounded.
		 */
		@GuardedBy("demandLock")
		private long demand;

		FluxEmitter(CountDownLatch latch) {
			this.latch = latch;
		}

		@Override
		public void accept(FluxSink<DataBuffer> emitter) {
			bind(emitter);
		}

		public void bind(FluxSink<DataBuffer> sink) {
			synchronized (emitterLock) {
				this.sink = sink;
				// Disposal runs on cancel, completion or error; it adds unbounded demand so that a
				// writer blocked in takeDemand wakes up and then sees the closed error.
				this.sink.onRequest(this::addDemand);
				this.sink.onDispose(this::dispose);
				// An error recorded by fail before subscription is delivered now.
				if (error != null) {
					this.sink.error(error);
				}
				latch.countDown(); // Release await.
			}
		}

		void emit(DataBuffer buffer) {
			if (sink == null) {
				throw new IllegalStateException("next must be called after awaitEmitter.");
			}
			sink.next(buffer);
		}

		void complete() {
			if (sink == null) {
				throw new IllegalStateException("complete must be called after awaitEmitter.");
			}
			sink.complete();
		}

		void fail(Throwable ex) {
			synchronized (emitterLock) {
				// The first error wins, and later calls, including the one from dispose, are
				// ignored; non-IO failures are wrapped so that getError and takeDemand can surface
				// them as IOException.
				if (error != null) {
					return;
				}
				error = ex instanceof IOException ? (IOException) ex : new IOException(ex);
				if (sink != null) {
					sink.error(error);
				}
			}
		}

		boolean isCancelled() {
			if (sink == null) {
				return false;
			}
			return sink.isCancelled();
		}

		@Nullable
		IOException getError() {
			return error;
		}

		void awaitEmitter() {
			try {
				latch.await();
			} catch (Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * Returns the pending demand capped at Integer.MAX_VALUE; unbounded demand is reported as
		 * Integer.MAX_VALUE without being consumed, and a recorded error is thrown before waiting
		 * and after each wake-up.
		 */
		int takeDemand() {
			try {
				throwIfErrored();
				long needed = 0;
				while (needed == 0) {
					synchronized (demandLock) {
						if (demand == Long.MAX_VALUE) {
							needed = Integer.MAX_VALUE;
						} else {
							if (demand > 0) {
								needed = demand;
								demand = 0;
							} else {
								// addDemand's notifyAll ends this wait, and the loop repeats when
								// the wake-up brings no demand.
								demandLock.wait();
								throwIfErrored();
								if (demand == Long.MAX_VALUE) {
									needed = Integer.MAX_VALUE;
								} else if (demand > 0) {
									needed = demand;
									demand = 0;
								}
							}
						}
					}
				}
				// The excess beyond int range is put back, so a demand of 3000000000 returns
				// 2147483647 and leaves 852516353 for the next call.
				if (needed > Integer.MAX_VALUE) {
					addDemand(needed - Integer.MAX_VALUE);
					needed = Integer.MAX_VALUE;
				}
				return (int) needed;
			} catch (Throwable t) {
				throw rethrow(t);
			}
		}

		private void addDemand(long n) {
			synchronized (demandLock) {
				if (demand != Long.MAX_VALUE) {
					// Overflow saturates: demand 5 plus Long.MAX_VALUE wraps negative, so demand
					// becomes Long.MAX_VALUE.
					if ((demand + n) < demand) {
						demand = Long.MAX_VALUE;
					} else {
						demand += n;
					}
				}
				// Waiters are woken even when demand was already unbounded.
				demandLock.notifyAll();
			}
		}

		private void dispose() {
			addDemand(Long.MAX_VALUE);
			fail(CLOSED_EXCEPTION);
		}

		private void throwIfErrored() throws IOException {
			if (error != null) {
				throw error;
			}
		}

		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
			throw (T) ex;
		}
	}
}
