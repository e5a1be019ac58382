/** Stand-in for the application server's module com.e1c.g5rt.appengine.core.http.espi: the request and response the applications use. */
module com.e1c.g5rt.appengine.core.http.espi {
	requires transitive g5rt.http;
	exports com.e1c.g5rt.appengine.core.http.espi;
}
