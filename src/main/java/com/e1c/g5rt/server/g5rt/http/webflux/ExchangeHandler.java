package com.e1c.g5rt.server.g5rt.http.webflux;

import com.e1c.annotations.Nonnull;

import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebSession;

/**
 * Interface to handle exchanges, i.e. processing of http requests and generations of http responses.
 */
public interface ExchangeHandler {

	/**
	 * Never null; the interruptible receives the future that can cancel this request's
	 * asynchronous processing.
	 */
	@Nonnull
	ResponseBodyWriter handle(ServerWebExchange webExchange, String path, WebSession webSession,
			Interruptible interruptible);
}
