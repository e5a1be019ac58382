/** Stand-in for the application server's module g5rt.http: HTTP values the applications use. */
module g5rt.http {
	requires spring.core;
	requires spring.web;
	exports com.e1c.g5.rt.http;
	exports com.e1c.g5.rt.http.errors;
}
