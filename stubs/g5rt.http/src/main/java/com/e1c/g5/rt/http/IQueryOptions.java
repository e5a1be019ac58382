// Stand-in for the application server's module g5rt.http.
package com.e1c.g5.rt.http;

import java.util.List;
import java.util.Set;

/** Query options: names to values, in order. */
public interface IQueryOptions {

	/** The first value of the option, or null. */
	String get(String name);

	/** All values of the option, empty when there is none. */
	List<String> getAll(String name);

	/** The option names in order. */
	Set<String> names();
}
