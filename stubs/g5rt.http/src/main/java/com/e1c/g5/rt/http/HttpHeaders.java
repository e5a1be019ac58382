// Stand-in for the application server's module g5rt.http.
package com.e1c.g5.rt.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.util.LinkedCaseInsensitiveMap;

/** HTTP headers; without operations allowed they can only be added to, not set, removed or cleared. */
public class HttpHeaders implements IHttpHeaders {

	private static final String CONTENT_TYPE = "Content-Type";

	private final LinkedCaseInsensitiveMap<List<String>> headers = new LinkedCaseInsensitiveMap<>();
	private final boolean allowOperations;

	public HttpHeaders(boolean allowOperations) {
		this.allowOperations = allowOperations;
	}

	@Override
	public String get(String name) {
		List<String> values = headers.get(name);
		return values == null ? null : values.get(0);
	}

	@Override
	public List<String> getAll(String name) {
		return Collections.unmodifiableList(headers.getOrDefault(name, List.of()));
	}

	@Override
	public boolean contains(String name) {
		return headers.containsKey(name);
	}

	@Override
	public Set<String> names() {
		return Collections.unmodifiableSet(headers.keySet());
	}

	@Override
	public List<HttpHeaderEntry> entries() {
		List<HttpHeaderEntry> entries = new ArrayList<>();
		headers.forEach((name, values) -> values.forEach(value -> entries.add(new HttpHeaderEntry(name, value))));
		return entries;
	}

	@Override
	public int size() {
		return headers.size();
	}

	@Override
	public Iterator<HttpHeaderEntry> iterator() {
		return entries().iterator();
	}

	public HttpHeaders add(String name, Object value) {
		headers.computeIfAbsent(name, key -> new ArrayList<>()).add(value.toString());
		return this;
	}

	public HttpHeaders add(String name, Iterable<?> values) {
		values.forEach(value -> add(name, value));
		return this;
	}

	public HttpHeaders add(IHttpHeaders other) {
		other.forEach(entry -> add(entry.getName(), entry.getValue()));
		return this;
	}

	public HttpHeaders set(String name, Object value) {
		return set(name, List.of(value));
	}

	public HttpHeaders set(String name, Iterable<?> values) {
		remove(name);
		return add(name, values);
	}

	public HttpHeaders set(IHttpHeaders other) {
		other.names().forEach(name -> set(name, other.getAll(name)));
		return this;
	}

	public HttpHeaders remove(String name) {
		checkOperations();
		headers.remove(name);
		return this;
	}

	public HttpHeaders clear() {
		checkOperations();
		headers.clear();
		return this;
	}

	/** The parsed Content-Type, or null. */
	public ContentType contentType() {
		return contains(CONTENT_TYPE) ? ContentType.parse(get(CONTENT_TYPE)) : null;
	}

	public void setContentType(ContentType contentType) {
		set(CONTENT_TYPE, contentType);
	}

	private void checkOperations() {
		if (!allowOperations) {
			throw new UnsupportedOperationException("Headers can only be added to.");
		}
	}

	@Override
	public String toString() {
		return headers.toString();
	}
}
