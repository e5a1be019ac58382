// Stand-in for the application server's module com.e1c.g5rt.server.webflux.support.
package com.e1c.g5rt.server.webflux.support.proxy;

import java.net.URI;

import org.springframework.http.server.reactive.ServerHttpRequest;

/** Resolves the URI the client used and the root path of a proxy's space. */
public interface BindingProxyResolver {

	URI resolveUri(ServerHttpRequest request);

	String resolvePath(ServerHttpRequest request);
}
