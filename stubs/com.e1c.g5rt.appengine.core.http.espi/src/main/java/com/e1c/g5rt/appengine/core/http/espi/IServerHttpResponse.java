// Stand-in for the application server's module com.e1c.g5rt.appengine.core.http.espi.
package com.e1c.g5rt.appengine.core.http.espi;

import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.Cookie;
import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5.rt.http.HttpHeaders;

import java.io.OutputStream;

/** The response an application writes. */
public interface IServerHttpResponse {

	int statusCode();

	String reasonPhrase();

	/** The headers sent before the body. */
	HttpHeaders headers();

	void setContentType(ContentType contentType);

	/** The headers sent after the body: those the Trailer header names. */
	HttpHeaders trailingHeaders();

	IServerHttpResponse setStatusCode(int statusCode);

	IServerHttpResponse addCookie(Cookie cookie);

	IServerHttpResponse addCookies(Iterable<Cookie> cookies);

	/** Answers 303 See Other with the location and ends the response. */
	void sendRedirect(HttpAbsoluteUri location);

	void sendRedirect(String location);

	/** Returns the status and headers to their initial state. */
	void reset();

	/** True once the status and headers can no longer change. */
	boolean isCommitted();

	/** The response body. */
	OutputStream content();
}
