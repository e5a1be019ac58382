// Stand-in for the application server's module g5rt.http.
package com.e1c.g5.rt.http;

import java.util.List;
import java.util.Set;

/** HTTP headers; names match whatever their case. */
public interface IHttpHeaders extends Iterable<HttpHeaderEntry> {

	/** The first value of the header, or null. */
	String get(String name);

	List<String> getAll(String name);

	boolean contains(String name);

	Set<String> names();

	/** Each value with its name. */
	List<HttpHeaderEntry> entries();

	/** The number of header names. */
	int size();
}
