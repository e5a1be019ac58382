/** Stand-in for the application server's module com.e1c.g5rt.server.webflux.support: proxies and body streams. */
module com.e1c.g5rt.server.webflux.support {
	requires transitive spring.core;
	requires transitive spring.web;
	exports com.e1c.g5rt.server.webflux.support.proxy;
	exports com.e1c.g5rt.server.webflux.support.streams;
}
