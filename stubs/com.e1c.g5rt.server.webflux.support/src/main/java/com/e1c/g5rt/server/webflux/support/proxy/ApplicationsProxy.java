// Stand-in for the application server's module com.e1c.g5rt.server.webflux.support.
package com.e1c.g5rt.server.webflux.support.proxy;

import java.net.URI;

import org.springframework.http.server.reactive.ServerHttpRequest;

/** The space of the applications, under "/applications". */
public class ApplicationsProxy implements BindingProxyResolver {

	private final CommonProxy common = new CommonProxy();

	@Override
	public URI resolveUri(ServerHttpRequest request) {
		return common.resolveUri(request);
	}

	@Override
	public String resolvePath(ServerHttpRequest request) {
		return "/applications";
	}
}
