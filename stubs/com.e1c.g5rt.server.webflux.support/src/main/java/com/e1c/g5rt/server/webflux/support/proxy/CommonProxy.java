// Stand-in for the application server's module com.e1c.g5rt.server.webflux.support.
package com.e1c.g5rt.server.webflux.support.proxy;

import java.net.URI;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Reads the forwarding headers: a request carrying X-Forwarded-Host or Forwarded is forwarded, and
 * X-Forwarded-Prefix gives its base path.
 */
public class CommonProxy implements ProxySupport {

	@Override
	public boolean isForwarded(ServerHttpRequest request) {
		return request.getHeaders().containsKey("X-Forwarded-Host") || request.getHeaders().containsKey("Forwarded");
	}

	@Override
	public String getBasePath(ServerHttpRequest request) {
		String prefix = request.getHeaders().getFirst("X-Forwarded-Prefix");
		return isForwarded(request) && prefix != null ? prefix : request.getPath().contextPath().value();
	}

	/** The URI the client used: scheme, host and port from the forwarding headers, the path under the base path. */
	public URI resolveUri(ServerHttpRequest request) {
		return UriComponentsBuilder.fromHttpRequest(request)
				.replacePath(getBasePath(request) + request.getPath().pathWithinApplication().value()).build(true).toUri();
	}
}
