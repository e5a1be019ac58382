// Stand-in for the application server's module g5rt.http.
package com.e1c.g5.rt.http;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

/** An absolute HTTP URI: endpoint binding, decoded path segments and query options. */
public final class HttpAbsoluteUri {

	private final HttpEndpointBinding endpointBinding;
	private final ResourcePath resourcePath;
	private final IQueryOptions queryOptions;

	private HttpAbsoluteUri(HttpEndpointBinding endpointBinding, ResourcePath resourcePath, IQueryOptions queryOptions) {
		this.endpointBinding = endpointBinding;
		this.resourcePath = resourcePath;
		this.queryOptions = queryOptions;
	}

	public static HttpAbsoluteUri create(HttpEndpointBinding endpointBinding, ResourcePath resourcePath,
			IQueryOptions queryOptions) {
		return new HttpAbsoluteUri(endpointBinding, resourcePath, queryOptions);
	}

	/** Takes an absolute URI, decoding its path segments and query. */
	public static HttpAbsoluteUri fromUri(URI uri) {
		ResourcePath encoded = ResourcePath.parse(uri.getRawPath() == null ? "" : uri.getRawPath());
		return new HttpAbsoluteUri(new HttpEndpointBinding(uri.getScheme(), uri.getHost(), uri.getPort()),
				new ResourcePath(encoded.segments().stream().map(segment -> UriUtils.decode(segment, StandardCharsets.UTF_8))
						.collect(Collectors.toList())),
				QueryOptions.parseEncodedString(uri.getRawQuery() == null ? "" : uri.getRawQuery()));
	}

	public HttpEndpointBinding endpointBinding() {
		return endpointBinding;
	}

	public ResourcePath resourcePath() {
		return resourcePath;
	}

	public IQueryOptions queryOptions() {
		return queryOptions;
	}

	public HttpAbsoluteUri appendPath(ResourcePath path) {
		return new HttpAbsoluteUri(endpointBinding, resourcePath.append(path), queryOptions);
	}

	public HttpAbsoluteUri replaceQueryOptions(IQueryOptions options) {
		return new HttpAbsoluteUri(endpointBinding, resourcePath, options);
	}

	public HttpAbsoluteUri replaceEndpointBinding(HttpEndpointBinding binding) {
		return new HttpAbsoluteUri(binding, resourcePath, queryOptions);
	}

	/** The percent-encoded URI, such as "http://localhost:8080/a/b?x=1". */
	public String toEncodedString() {
		StringBuilder path = new StringBuilder();
		for (String segment : resourcePath.segments()) {
			path.append('/').append(UriUtils.encodePathSegment(segment, StandardCharsets.UTF_8));
		}
		StringJoiner query = new StringJoiner("&");
		for (String name : queryOptions.names()) {
			for (String value : queryOptions.getAll(name)) {
				query.add(UriUtils.encode(name, StandardCharsets.UTF_8) + "=" + UriUtils.encode(value, StandardCharsets.UTF_8));
			}
		}
		return UriComponentsBuilder.newInstance().scheme(endpointBinding.scheme()).host(endpointBinding.host())
				.port(endpointBinding.port()).path(path.length() == 0 ? "/" : path.toString())
				.query(query.length() == 0 ? null : query.toString()).build(true).toUriString();
	}

	@Override
	public String toString() {
		return toEncodedString();
	}
}
