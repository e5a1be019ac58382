// Stand-in for the application server's module com.e1c.g5rt.appengine.core.http.espi.
package com.e1c.g5rt.appengine.core.http.espi;

import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5.rt.http.HttpEndpointBinding;
import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.IHttpHeaders;
import com.e1c.g5.rt.http.IQueryOptions;
import com.e1c.g5.rt.http.ResourcePath;

/** A server request and its copies with one part replaced; the copies share the body and the response. */
public interface IServerHttpRequest extends HttpServerRequest {

	IServerHttpRequest withQueryOptions(IQueryOptions queryOptions);

	IServerHttpRequest withResourcePath(ResourcePath resourcePath);

	/** Moves the first {@code segmentCount} segments of the resource path to the application URI. */
	IServerHttpRequest shiftSegments(int segmentCount);

	IServerHttpRequest withEndpointBinding(HttpEndpointBinding endpointBinding);

	IServerHttpRequest withApplicationUri(HttpAbsoluteUri applicationUri, ResourcePath resourcePath);

	IServerHttpRequest withMethod(HttpMethod method);

	IServerHttpRequest withHeaders(IHttpHeaders headers);
}
