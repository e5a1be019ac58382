/**
 * Module handling HTTP requests on top of Spring Webflux and reactor streams.
 */
module com.e1c.g5rt.server.g5rt.http.webflux {
	requires com.e1c.g5rt.server.webflux.support;
	requires com.e1c.chassis.app.lifecycle.api;
	requires com.e1c.chassis.app.runtime.api;
	requires com.e1c.g5rt.server.instance.lifecycle;
	requires com.e1c.g5i18n;
	requires com.e1c.chassis.gears;
	requires com.e1c.g5rt.utils.common;
	requires spring.beans;
	requires spring.context;
	requires spring.core;
	requires com.google.common;
	requires org.reactivestreams;
	requires org.slf4j;
	requires com.e1c.jcip.annotations;
	requires com.e1c.chassis.app.instance.api;
	// Lombok is needed only at compile time; requires static makes it optional at run time.
	requires static lombok;

	//opens to all basic modules
	opens com.e1c.g5rt.server.g5rt.http.webflux.internal
	to
		spring.context,
		spring.beans,
		spring.core,
		com.e1c.g5i18n,
		com.e1c.chassis.app.lifecycle;

	// Only the API package is exported; the internal package is not, and is opened solely to the
	// Spring, i18n and lifecycle modules listed above for reflective access.
	exports com.e1c.g5rt.server.g5rt.http.webflux;

	//Транзитивные зависимости
	requires transitive com.e1c.annotations;
	// Transitive requirements are read by every module requiring this one, so types in exported
	// signatures, such as ServerWebExchange and Mono, resolve for them.
	requires transitive com.e1c.g5rt.appengine.core.http.espi;
	requires transitive com.e1c.g5rt.appengine.core.context.rapi;
	requires transitive reactor.core;
	requires transitive reactor.netty.core;
	requires transitive spring.web;
	requires transitive g5rt.http;
}
