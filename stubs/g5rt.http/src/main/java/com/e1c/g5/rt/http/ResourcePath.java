// Stand-in for the application server's module g5rt.http.
package com.e1c.g5.rt.http;

import java.util.ArrayList;
import java.util.List;

/** A path as its segments, without separators; "/a/b" and "a/b/" are the same path. */
public final class ResourcePath {

	private final List<String> segments;

	ResourcePath(List<String> segments) {
		this.segments = List.copyOf(segments);
	}

	/** Parses a path; empty segments are dropped, so "/" and "" give none. */
	public static ResourcePath parse(String path) {
		List<String> segments = new ArrayList<>();
		for (String segment : path.split("/")) {
			if (!segment.isEmpty()) {
				segments.add(segment);
			}
		}
		return new ResourcePath(segments);
	}

	public int size() {
		return segments.size();
	}

	/** The path without its first {@code count} segments. */
	public ResourcePath skip(int count) {
		return new ResourcePath(segments.subList(Math.min(count, size()), size()));
	}

	/** The first {@code count} segments of the path. */
	public ResourcePath take(int count) {
		return new ResourcePath(segments.subList(0, Math.min(count, size())));
	}

	/** This path followed by the given one. */
	public ResourcePath append(ResourcePath path) {
		List<String> result = new ArrayList<>(segments);
		result.addAll(path.segments);
		return new ResourcePath(result);
	}

	List<String> segments() {
		return segments;
	}

	@Override
	public String toString() {
		return "/" + String.join("/", segments);
	}
}
