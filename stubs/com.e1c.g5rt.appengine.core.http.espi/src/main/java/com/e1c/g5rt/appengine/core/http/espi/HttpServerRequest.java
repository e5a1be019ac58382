// Stand-in for the application server's module com.e1c.g5rt.appengine.core.http.espi.
package com.e1c.g5rt.appengine.core.http.espi;

import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5.rt.http.HttpEndpointBinding;
import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.IHttpHeaders;
import com.e1c.g5.rt.http.IQueryOptions;
import com.e1c.g5.rt.http.IRequestCookies;
import com.e1c.g5.rt.http.ResourcePath;

import java.io.InputStream;

/** An HTTP request as an application gets it. */
public interface HttpServerRequest {

	HttpEndpointBinding getEndpointBinding();

	/** The whole URI: the application URI, the resource path and the query options. */
	HttpAbsoluteUri getRequestUri();

	/** The URI of the application: the base URI and the path the application is bound to. */
	HttpAbsoluteUri getApplicationUri();

	/** The URI of the server's root, without query options. */
	HttpAbsoluteUri getBaseUri();

	/** The path under the application URI. */
	ResourcePath getResourcePath();

	HttpMethod getMethod();

	IHttpHeaders getHeaders();

	/** The Content-Type, or null when the request has none. */
	ContentType getContentType();

	/** The query options, with the fields of a form body after them. */
	IQueryOptions getQueryOptions();

	IRequestCookies getCookies();

	IServerHttpSession getSession();

	/** The response to this request. */
	IServerHttpResponse getServerResponse();

	/** The request body. */
	InputStream getInputStream();
}
