// Stand-in for the application server's module g5rt.http.
package com.e1c.g5.rt.http;

/** The HTTP request methods. */
public enum HttpMethod {
	GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE
}
