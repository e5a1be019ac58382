// Stand-in for the application server's module com.e1c.g5rt.server.webflux.support.
package com.e1c.g5rt.server.webflux.support.proxy;

import org.springframework.http.server.reactive.ServerHttpRequest;

/** What a reverse proxy in front of the server says of a request. */
public interface ProxySupport {

	/** True when a proxy forwarded the request. */
	boolean isForwarded(ServerHttpRequest request);

	/** The path the server's root is seen under by the client. */
	String getBasePath(ServerHttpRequest request);
}
