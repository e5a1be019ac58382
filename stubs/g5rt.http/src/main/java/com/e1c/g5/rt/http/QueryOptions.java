// Stand-in for the application server's module g5rt.http.
package com.e1c.g5.rt.http;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Query options in the order they were added. */
public final class QueryOptions implements IQueryOptions {

	private final Map<String, List<String>> options = new LinkedHashMap<>();

	/**
	 * Decodes "a=1&b=x%20y"; an option without "=" gets an empty value.
	 *
	 * @throws IllegalArgumentException on a malformed encoding
	 */
	public static QueryOptions parseEncodedString(String encoded) {
		QueryOptions result = new QueryOptions();
		for (String pair : encoded.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				result.add(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	/** Appends all the given options. */
	public QueryOptions add(IQueryOptions other) {
		for (String name : other.names()) {
			for (String value : other.getAll(name)) {
				add(name, value);
			}
		}
		return this;
	}

	private void add(String name, String value) {
		options.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
	}

	@Override
	public String get(String name) {
		List<String> values = options.get(name);
		return values == null ? null : values.get(0);
	}

	@Override
	public List<String> getAll(String name) {
		return Collections.unmodifiableList(options.getOrDefault(name, List.of()));
	}

	@Override
	public Set<String> names() {
		return Collections.unmodifiableSet(options.keySet());
	}

	@Override
	public String toString() {
		return options.toString();
	}
}
