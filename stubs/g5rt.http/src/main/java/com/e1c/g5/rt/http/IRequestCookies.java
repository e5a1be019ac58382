// Stand-in for the application server's module g5rt.http.
package com.e1c.g5.rt.http;

import java.util.List;

/** The cookies of a request. */
public interface IRequestCookies {

	/** The first value of the cookie, or null. */
	String get(String name);

	List<String> getAll(String name);

	boolean contains(String name);

	/** The number of cookie names. */
	int size();
}
