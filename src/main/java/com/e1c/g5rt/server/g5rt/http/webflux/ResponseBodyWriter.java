package com.e1c.g5rt.server.g5rt.http.webflux;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.appengine.core.http.espi.HttpServerRequest;

import java.util.function.Consumer;

import reactor.core.publisher.Mono;

/**
 * Interface to handle writing body of an HTTP response.
 */
public interface ResponseBodyWriter {

	/**
	 * Never null; the returned Mono completes when the body has been written.
	 */
	@Nonnull
	Mono<Void> writeBody(final Consumer<HttpServerRequest> responseVisitor);
}
