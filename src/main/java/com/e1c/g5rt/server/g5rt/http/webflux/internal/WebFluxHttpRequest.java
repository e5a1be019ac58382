/*
 * Adapts a Spring WebFlux ServerWebExchange into the runtime's IServerHttpRequest. The static
 * create methods resolve the external URI and base path through proxy resolvers, split the path
 * into base, application and resource parts, convert headers, cookies and session, and link a new
 * response back to the request. The primary constructor subscribes a BodySubscriber to the
 * reactive body, which feeds a buffered blocking stream; readers wait on RequestBodyState's latch
 * until a subscription exists, then add demand through BodyFlowControl. The with... and
 * shiftSegments methods return copies that share the same exchange, body state, response and
 * session, so the body can be read only once across all copies. closeBody drains whatever body
 * remains, and parseFormBody merges url-encoded form fields into the query options.
 */
package com.e1c.g5rt.server.g5rt.http.webflux.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5.rt.http.HttpEndpointBinding;
import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.IHttpHeaders;
import com.e1c.g5.rt.http.IQueryOptions;
import com.e1c.g5.rt.http.IRequestCookies;
import com.e1c.g5.rt.http.QueryOptions;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5.rt.http.errors.BadRequestException;
import com.e1c.g5.rt.http.errors.StreamClosedException;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpRequest;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpResponse;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpSession;
import com.e1c.g5rt.server.webflux.support.proxy.BindingProxyResolver;
import com.e1c.g5rt.server.webflux.support.proxy.ProxySupport;
import com.e1c.g5rt.server.webflux.support.proxy.UriProxyResolver;
import com.e1c.g5rt.server.webflux.support.streams.BufferedStreamSource;
import com.e1c.g5rt.server.webflux.support.streams.IFlowControl;
import com.e1c.g5rt.server.webflux.support.streams.StreamSignals;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;

import net.jcip.annotations.GuardedBy;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebSession;

import reactor.netty.channel.AbortedException;

/**
 * {@link IServerHttpRequest} based on WebFlux.
 */
final class WebFluxHttpRequest implements IServerHttpRequest {

    private final static Logger logger = LoggerFactory.getLogger(WebFluxHttpRequest.class);
    private static final boolean TRACE_ENABLED = false;

    /**
     * Number of DataBuffer items demanded from the body publisher as soon as the subscription
     * arrives; later demand goes through BodyFlowControl.request.
     */
    private static final int BODY_REQUEST_BATCH = 8;

    /**
     * Binding-proxy variant: the absolute URI comes from the binding resolver. When the request
     * was forwarded by a proxy, the path remainder naming the application is also taken from that
     * resolver; otherwise it is parsed from sourcePath.
     */
    @Nonnull
    static WebFluxHttpRequest create(ServerWebExchange exchange,
            String sourcePath,
            ITimeService timeService,
            ProxySupport requestProxy,
            BindingProxyResolver bindingProxy,
            WebSession session) {
        return create(exchange, timeService, requestProxy, session,
                HttpAbsoluteUri.fromUri(bindingProxy.resolveUri(exchange.getRequest())),
                requestProxy.isForwarded(exchange.getRequest())
                        ? resolveBindingPath(bindingProxy, exchange)
                        : ResourcePath.parse(sourcePath));
    }

    /**
     * Same as the binding variant, but both the absolute URI and the forwarded path remainder come
     * from a URI proxy resolver.
     */
    @Nonnull
    static WebFluxHttpRequest create(ServerWebExchange exchange,
            String sourcePath,
            ITimeService timeService,
            ProxySupport requestProxy,
            UriProxyResolver uriProxy,
            WebSession session) {
        return create(exchange, timeService, requestProxy, session,
                HttpAbsoluteUri.fromUri(uriProxy.resolveUri(exchange.getRequest())),
                requestProxy.isForwarded(exchange.getRequest())
                        ? resolveProxyPath(uriProxy, exchange)
                        : ResourcePath.parse(sourcePath));
    }

    /**
     * Shared factory; remainder is the part of the path, after the proxy base path, that
     * identifies the application.
     */
    @Nonnull
    static WebFluxHttpRequest create(ServerWebExchange exchange,
            ITimeService timeService,
            ProxySupport requestProxy,
            WebSession session,
            HttpAbsoluteUri uri,
            ResourcePath remainder) {
        final org.springframework.http.HttpMethod method =
                exchange.getRequest().getMethod();

        // A null method cannot be mapped to the runtime HttpMethod below, so the request is
        // rejected before any state is built.
        if (method == null) {
            throw new IllegalArgumentException("An unknown request method.");
        }

        final ResourcePath basePath = ResourcePath.parse(
                requestProxy.getBasePath(exchange.getRequest()));
        final HttpHeaders springHeaders =
                exchange.getRequest().getHeaders();
        IQueryOptions queryOptions = uri.queryOptions();
        IHttpHeaders httpHeaders = WebFluxHttpRequest.toHttpHeaders(springHeaders);
        IRequestCookies cookies = ServerRequestCookies.of(exchange.getRequest());
        // The base URI keeps only the endpoint binding and the proxy base path, with empty query
        // options, and the application URI extends it with remainder.
        HttpAbsoluteUri baseUri =
                HttpAbsoluteUri.create(uri.endpointBinding(), basePath, new QueryOptions());
        HttpAbsoluteUri applicationUri = baseUri.appendPath(remainder);

        // The resource path is whatever follows base and remainder. For example, with
        // /base/app/orders/7, base path base (1 segment) and remainder app (1 segment), skip(2)
        // leaves orders/7.
        ResourcePath resourcePath =
                uri.resourcePath().skip(basePath.size() + remainder.size());

        // Without a Content-Type header this is null, and getContentType returns it as is.
        ContentType contentType =
                httpHeaders.contains("Content-Type")
                        ? ContentType.parse(httpHeaders.get("Content-Type"))
                        : null;

        // Session adapter delegating to the WebFlux session; invalidate blocks the calling thread
        // until the reactive invalidation completes, and setAttribute writes straight into the
        // session's attribute map.
        IServerHttpSession sessionAccess = new IServerHttpSession() {

            @Override
            @Nullable
            public <T> T getAttribute(String name) {
                return session.getAttribute(name);
            }

            @Override
            public String getId() {
                return session.getId();
            }

            @Override
            public void invalidate() {
                session.invalidate().block();
            }

            @Override
            public <T> void setAttribute(String name, T value) {
                session.getAttributes().put(name, value);
            }
        };
        // The response needs a back reference to its request, so it is created first and linked by
        // setRequest once the request exists.
        WebfluxHttpResponse response = WebfluxHttpResponse.create(
                exchange, timeService);
        var result =
                new WebFluxHttpRequest(exchange,
                        baseUri,
                        applicationUri,
                        resourcePath,
                        HttpMethod.valueOf(method.toString()),
                        httpHeaders,
                        contentType,
                        queryOptions,
                        cookies,
                        response,
                        timeService,
                        sessionAccess);

        response.setRequest(result);

        return result;
    }

    private final ServerWebExchange exchange;

    private final IServerHttpSession session;
    /**
     * Rebuilt in each constructor from applicationUri, resourcePath and queryOptions, so copies
     * made by the with... methods stay consistent with their parts; parseFormBody changes
     * queryOptions without rebuilding it.
     */
    private final HttpAbsoluteUri requestUri;
    private final HttpAbsoluteUri baseUri;
    private final HttpAbsoluteUri applicationUri;
    private final ResourcePath resourcePath;
    private final HttpMethod method;
    private final IHttpHeaders headers;
    private final ContentType contentType;
    private final IRequestCookies cookies;
    /**
     * Volatile and non-final because parseFormBody replaces it after construction; every other
     * field is fixed once set.
     */
    private volatile IQueryOptions queryOptions;
    private final WebfluxHttpResponse response;
    /**
     * Holds the body subscription and buffered stream; one instance is shared by this request and
     * every copy derived from it.
     */
    private final RequestBodyState bodyState;
    private final ITimeService timeService;

    /**
     * Used by create: builds a fresh body state and subscribes it to the exchange body, so each
     * call starts a new body subscription.
     */
    private WebFluxHttpRequest(ServerWebExchange exchange,
            HttpAbsoluteUri baseUri,
            HttpAbsoluteUri applicationUri,
            ResourcePath resourcePath,
            HttpMethod method,
            IHttpHeaders headers,
            ContentType contentType,
            IQueryOptions queryOptions,
            IRequestCookies cookies,
            WebfluxHttpResponse response,
            ITimeService timeService,
            IServerHttpSession session) {
        this.exchange = exchange;
        this.requestUri = applicationUri.appendPath(resourcePath).replaceQueryOptions(queryOptions);
        this.baseUri = baseUri;
        this.applicationUri = applicationUri;
        this.resourcePath = resourcePath;
        this.method = method;
        this.headers = headers;
        this.contentType = contentType;
        this.queryOptions = queryOptions;
        this.cookies = cookies;
        this.response = response;
        // bodyState must be assigned before subscribing, because onSubscribe may run synchronously
        // inside subscribe and reads bodyState through the outer instance.
        this.bodyState =
                RequestBodyState.create(this.new BodySubscriber());
        this.exchange.getRequest()
                .getBody()
                .subscribe(bodyState.getSubscriber());
        this.timeService = timeService;
        this.session = session;
    }

    /**
     * Copy constructor for the with... methods: it reuses the given body state and starts no
     * subscription, so all copies read one shared body stream.
     */
    private WebFluxHttpRequest(ServerWebExchange exchange,
            HttpAbsoluteUri baseUri,
            HttpAbsoluteUri applicationUri,
            ResourcePath resourcePath,
            HttpMethod method,
            IHttpHeaders headers,
            ContentType contentType,
            IQueryOptions queryOptions,
            IRequestCookies cookies,
            RequestBodyState state,
            WebfluxHttpResponse response,
            ITimeService timeService,
            IServerHttpSession session) {
        this.exchange = exchange;
        this.requestUri = applicationUri.appendPath(resourcePath).replaceQueryOptions(queryOptions);
        this.baseUri = baseUri;
        this.applicationUri = applicationUri;
        this.resourcePath = resourcePath;
        this.method = method;
        this.headers = headers;
        this.contentType = contentType;
        this.queryOptions = queryOptions;
        this.cookies = cookies;
        this.response = response;
        this.bodyState = state;
        this.timeService = timeService;
        this.session = session;
    }

    /**
     * Comes from the application URI, so withEndpointBinding changes it while baseUri keeps the
     * original binding.
     */
    @Override
    public HttpEndpointBinding getEndpointBinding() {
        return applicationUri.endpointBinding();
    }

    @Override
    public HttpAbsoluteUri getRequestUri() {
        return requestUri;
    }

    @Override
    public HttpAbsoluteUri getApplicationUri() {
        return applicationUri;
    }

    @Override
    public HttpAbsoluteUri getBaseUri() {
        return baseUri;
    }

    @Override
    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    @Override
    public HttpMethod getMethod() {
        return method;
    }

    @Override
    public IHttpHeaders getHeaders() {
        return headers;
    }

    @Override
    @Nullable
    public ContentType getContentType() {
        return contentType;
    }

    @Override
    public IQueryOptions getQueryOptions() {
        return queryOptions;
    }

    @Override
    public IRequestCookies getCookies() {
        return cookies;
    }

    /**
     * Returns the same shared stream on every call and for every copy; bytes read through one copy
     * are gone for the others.
     */
    public StreamInputAdapter getRequestBody() {
        return bodyState.getBodyStream();
    }

    public WebfluxHttpResponse getResponse() {
        return this.response;
    }

    @Override
    public IServerHttpSession getSession() {
        return session;
    }

    /**
     * Copy with replaced query options; the new instance rebuilds requestUri from them.
     */
    @Override
    public IServerHttpRequest withQueryOptions(IQueryOptions queryOptions) {
        if (queryOptions == null) {
            throw new IllegalArgumentException("options must not be null");
        }
        return new WebFluxHttpRequest(exchange,
                baseUri,
                applicationUri,
                resourcePath,
                method,
                headers,
                contentType,
                queryOptions,
                cookies,
                bodyState,
                response,
                timeService,
                session);
    }

    @Override
    public IServerHttpRequest withResourcePath(ResourcePath resourcePath) {
        if (resourcePath == null) {
            throw new IllegalArgumentException("resourcePath must not be null");
        }
        return new WebFluxHttpRequest(exchange,
                baseUri,
                applicationUri,
                resourcePath,
                method,
                headers,
                contentType,
                queryOptions,
                cookies,
                bodyState,
                response,
                timeService,
                session);
    }

    /**
     * Moves the first segmentCount resource segments into the application URI. For example,
     * application /app with resource x/y/z and count 2 gives application /app/x/y and resource z,
     * leaving requestUri the same. Zero returns this instance.
     */
    @Override
    public IServerHttpRequest shiftSegments(int segmentCount) {
        if (segmentCount < 0) {
            throw new IllegalArgumentException("segmentCount can not be less then zero.");
        } else if (segmentCount == 0) {
            return this;
        }

        HttpAbsoluteUri newApplicationUri =
                applicationUri.appendPath(this.getResourcePath().take(segmentCount));
        final ResourcePath newResourcePath = resourcePath.skip(segmentCount);
        return new WebFluxHttpRequest(exchange,
                baseUri,
                newApplicationUri,
                newResourcePath,
                method,
                headers,
                contentType,
                queryOptions,
                cookies,
                bodyState,
                response,
                timeService,
                session);
    }

    @Override
    public IServerHttpRequest withEndpointBinding(HttpEndpointBinding newEndpointBinding) {
        if (newEndpointBinding == null) {
            throw new IllegalArgumentException("newEndpointBinding must not be null");
        }
        // Only the application URI takes the new binding; baseUri keeps the old one, while
        // requestUri, rebuilt from applicationUri, follows the new one.
        HttpAbsoluteUri newApplicationUri = applicationUri.replaceEndpointBinding(newEndpointBinding);
        return new WebFluxHttpRequest(exchange,
                baseUri,
                newApplicationUri,
                resourcePath,
                method,
                headers,
                contentType,
                queryOptions,
                cookies,
                bodyState,
                response,
                timeService,
                session);
    }

    /**
     * Replaces application URI and resource path together, leaving baseUri as it was; requestUri
     * is recomputed from the two.
     */
    @Override
    public IServerHttpRequest withApplicationUri(HttpAbsoluteUri newApplicationUri, ResourcePath newResourcePath) {
        if (newApplicationUri == null) {
            throw new IllegalArgumentException("newApplicationUri must not be null");
        } else if (newResourcePath == null) {
            throw new IllegalArgumentException("newResourcePath must not be null");
        }

        return new WebFluxHttpRequest(exchange,
                baseUri,
                newApplicationUri,
                newResourcePath,
                method,
                headers,
                contentType,
                queryOptions,
                cookies,
                bodyState,
                response,
                timeService,
                session);
    }

    @Override
    public IServerHttpRequest withMethod(HttpMethod newMethod) {
        if (newMethod == null) {
            throw new IllegalArgumentException("newMethod must not be null");
        } else if (newMethod.equals(method)) {
            return this;
        }

        return new WebFluxHttpRequest(exchange,
                baseUri,
                applicationUri,
                resourcePath,
                newMethod,
                headers,
                contentType,
                queryOptions,
                cookies,
                bodyState,
                response,
                timeService,
                session);
    }

    /**
     * Only the headers object changes; contentType stays as parsed from the original headers at
     * creation.
     */
    @Override
    public IServerHttpRequest withHeaders(IHttpHeaders newHeaders) {
        if (newHeaders == null) {
            throw new IllegalArgumentException("newHeaders must not be null");
        }

        return new WebFluxHttpRequest(exchange,
                baseUri,
                applicationUri,
                resourcePath,
                method,
                newHeaders,
                contentType,
                queryOptions,
                cookies,
                bodyState,
                response,
                timeService,
                session);
    }

    /**
     * True once the shared body stream has finished, no matter which copy read it.
     */
    boolean isBodyConsumed() {
        return this.bodyState.getBodyStream().isFinished();
    }

    /**
     * Reads and discards whatever body remains, then closes the stream. closeStarted lives on the
     * shared body state, so a repeated call from any copy returns at once.
     */
    void closeBody() {
        if (bodyState.closeStarted) {
            return;
        }
        bodyState.closeStarted = true;
        // A stream that has already finished is left as it is, without a close call.
        if (!this.bodyState.bodyStream.isFinished()) {
            try {
                byte[] buffer = new byte[64 * 1024];
                // drain the rest of the body
                while (bodyState.bodyStream.read(buffer) > 0) {
                    ;
                }
                // close is reached only after a full drain; an exception during the drain skips
                // it.
                bodyState.bodyStream.close();
            } catch (StreamClosedException | AbortedException e) {
                //the stream is closed.
            } catch (IOException e) {
                // Other I/O failures are logged without their cause and are not rethrown.
                logger.warn("Failed to close stream");
            }
        }
    }

    @SneakyThrows
    void parseFormBody() {
        if (MediaType.APPLICATION_FORM_URLENCODED.equals(exchange.getRequest().getHeaders().getContentType())) {
            // Consumes the whole remaining body, so later readers of the shared stream get nothing
            // more; the bytes are decoded as UTF-8.
            String body = new String(getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            IQueryOptions formQueryOptions;
            try {
                formQueryOptions = QueryOptions.parseEncodedString(body);
            } catch (Exception e) {
                // Any parse failure becomes a client error that carries the original exception.
                throw new BadRequestException("Malformed request with content type \"application/x-www-form-urlencoded\"", e);
            }
            // URL options are added first and form options second into a new QueryOptions. Only
            // this instance's field changes; copies keep their own options, and requestUri keeps
            // the URL query alone.
            queryOptions = new QueryOptions().add(queryOptions).add(formQueryOptions);
        }
    }

    /**
     * Bridges the reactive body publisher to the shared buffered stream. Data, errors and
     * completion are forwarded to bodyStream, while demand is given first in onSubscribe and later
     * through BodyFlowControl.
     */
    private class BodySubscriber implements Subscriber<DataBuffer> {

        @Override @SuppressWarnings("LockNotBeforeTry")
        public void onSubscribe(Subscription subscription) {
            ReentrantLock lock = WebFluxHttpRequest.this.bodyState.getLock();
            try {
                lock.lock();
                try {
                    // closed means BodyFlowControl.cancel ran before any subscription existed, so
                    // the late subscription is cancelled at once.
                    if (WebFluxHttpRequest.this.bodyState.isClosed()) {
                        subscription.cancel();
                    } else {
                        try {
                            // The subscription is stored before the latch opens, so a reader
                            // released from awaitSource finds it in BodyFlowControl.request.
                            WebFluxHttpRequest.this.bodyState.setSubscription(subscription);
                            WebFluxHttpRequest.this.bodyState.signalReady();
                            subscription.request(BODY_REQUEST_BATCH);
                        } catch (Exception e) {
                            // A failure while storing or requesting becomes the stream's error for
                            // the reader, and the subscription is cancelled.
                            WebFluxHttpRequest.this.bodyState
                                    .getBodyStream()
                                    .fail(e);
                            subscription.cancel();
                        }
                    }
                } finally {
                    // Counting down again in finally has no effect after the first countDown, and
                    // it releases waiting readers on the closed and failure paths too.
                    WebFluxHttpRequest.this.bodyState.signalReady();
                }
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void onNext(DataBuffer dataBuffer) {
            WebFluxHttpRequest.this.bodyState.getBodyStream().push(dataBuffer);
        }

        @Override
        public void onError(Throwable error) {
            // Publisher errors reach the reader through the stream's fail state.
            WebFluxHttpRequest.this.bodyState.getBodyStream().fail(error);
        }

        @Override
        public void onComplete() {
            // Completion becomes the end-of-stream signal for the buffered stream.
            WebFluxHttpRequest.this.bodyState.getBodyStream()
                    .signal(StreamSignals.END_OF_STREAM);
        }

    }

    /**
     * Shared state for one body subscription. A lock orders subscription against cancellation, and
     * a one-shot latch opens once a subscription arrives or the body is cancelled. It also holds
     * the current subscription and the buffered stream that readers use.
     */
    private final static class RequestBodyState {

        private final static String DEVELOPER_ERROR_MESSAGE =
                "Developer error: method must be called with subscribeCloseLock held.";

        /**
         * Cap passed to BufferedStreamSource as a supplier of a byte count, built as 100 kilobytes
         * via ByteSize.fromKBytes.
         */
        private final ByteSize maxBufferSize = ByteSize.fromKBytes(BigInteger.valueOf(100));
        private final ReentrantLock subscribeCloseLock = new ReentrantLock();
        /**
         * Set when cancel runs before onSubscribe, so that the subscription arriving later is
         * cancelled.
         */
        @GuardedBy("subscribeCloseLock") private boolean closed;
        /**
         * Count of one: released by signalReady from onSubscribe or cancel; readers block on it in
         * awaitSource.
         */
        private final CountDownLatch readyLatch = new CountDownLatch(1);
        /**
         * Written under the lock, by onSubscribe and to null by cancel; volatile so
         * BodyFlowControl.request can read it without the lock.
         */
        @GuardedBy("subscribeCloseLock") private volatile Subscription subscription;
        private final Subscriber<DataBuffer> subscriber;
        private final StreamInputAdapter bodyStream = StreamInputAdapter.wrap(
                new BufferedStreamSource(new BodyFlowControl(), () -> maxBufferSize.toBytes().intValue())
        );
        /**
         * Set by closeBody; volatile so that a later call from another thread sees it.
         */
        private volatile boolean closeStarted;

        /**
         * Rejects a null subscriber with IllegalArgumentException.
         */
        static RequestBodyState create(Subscriber<DataBuffer> subscriber) {
            if (subscriber == null) {
                throw new IllegalArgumentException("contentSubscriber must not be null.");
            }
            return new RequestBodyState(subscriber);
        }

        private RequestBodyState(Subscriber<DataBuffer> subscriber) {
            this.subscriber = subscriber;
        }

        @Nonnull
        ReentrantLock getLock() {
            return subscribeCloseLock;
        }

        /**
         * Blocks until signalReady has run at least once, then returns immediately on every later
         * call.
         */
        void awaitReady() throws InterruptedException {
            readyLatch.await();
        }

        /**
         * Calls after the first change nothing, since the latch count never goes below zero.
         */
        void signalReady() {
            readyLatch.countDown();
        }

        /**
         * Throws IllegalStateException when the current thread does not hold subscribeCloseLock,
         * instead of reading the guarded flag unprotected.
         */
        boolean isClosed() {
            if (!subscribeCloseLock.isHeldByCurrentThread()) {
                throw new IllegalStateException(DEVELOPER_ERROR_MESSAGE);
            }
            return closed;
        }

        void markClosed() {
            if (!subscribeCloseLock.isHeldByCurrentThread()) {
                throw new IllegalStateException(DEVELOPER_ERROR_MESSAGE);
            }
            closed = true;
        }

        /**
         * Read without the lock; null before onSubscribe has stored one, and again after cancel.
         */
        Subscription getSubscription() {
            return subscription;
        }

        void setSubscription(Subscription subscription) {
            if (!subscribeCloseLock.isHeldByCurrentThread()) {
                throw new IllegalStateException(DEVELOPER_ERROR_MESSAGE);
            }
            this.subscription = subscription;
        }

        Subscriber<DataBuffer> getSubscriber() {
            return subscriber;
        }

        StreamInputAdapter getBodyStream() {
            return bodyStream;
        }

        /**
         * Flow control the buffered stream uses to wait for the source, add demand and stop the
         * body; each method works on the enclosing state's latch, lock and subscription.
         */
        private final class BodyFlowControl implements IFlowControl {

            @Override
            @SneakyThrows
            public void awaitSource() {
                try {
                    RequestBodyState.this.awaitReady();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    cancel();
                    throw new IOException(e);
                }
            }

            @Override
            @SneakyThrows
            public void request(int size) {
                if (RequestBodyState.this.readyLatch.getCount() != 0) {
                    throw new IllegalStateException(
                            "Method must be called only when the source is ready.");
                }
                final Subscription limiter = RequestBodyState.this.getSubscription();
                if (limiter == null) {
                    throw new IOException("Data is not available");
                }
                try {
                    limiter.request(size);
                } catch (Exception e) {
                    throw new IOException("Data is not available", e);
                }
            }

            @Override @SuppressWarnings("LockNotBeforeTry")
            public void cancel() {
                ReentrantLock lock = RequestBodyState.this.getLock();
                try {
                    lock.lock();
                    Subscription subscription = RequestBodyState.this.getSubscription();
                    if (subscription == null) {
                        RequestBodyState.this.markClosed();
                    } else {
                        subscription.request(Long.MAX_VALUE);
                        RequestBodyState.this.setSubscription(null);
                    }
                    RequestBodyState.this.signalReady();
                } catch (Exception e) {
                    logger.debug("Failed to cancel request body stream subscription.", e);
                } finally {
                    lock.unlock();
                }
            }
        }

    }

    @Override
    public IServerHttpResponse getServerResponse() {
        return this.getResponse();
    }

    /**
     * Returns the same shared body stream as getRequestBody.
     */
    @Override
    public InputStream getInputStream() {
        return getRequestBody();
    }

    private static ResourcePath resolveBindingPath(BindingProxyResolver bindingProxy,
            ServerWebExchange exchange) {
        return ResourcePath.parse(
                bindingProxy.resolvePath(exchange.getRequest()));
    }

    private static ResourcePath resolveProxyPath(UriProxyResolver uriProxy,
            ServerWebExchange exchange) {
        return ResourcePath.parse(
                uriProxy.resolvePath(exchange.getRequest()));
    }

    /**
     * Copies every Spring header name, with its full value list, into a new runtime header set in
     * Spring's iteration order.
     */
    private static IHttpHeaders toHttpHeaders(HttpHeaders src) {
        com.e1c.g5.rt.http.HttpHeaders result = new com.e1c.g5.rt.http.HttpHeaders(false);
        for (var entry : src.entrySet()) {
            result.add(entry.getKey(), entry.getValue());
        }
        return result;
    }

}
