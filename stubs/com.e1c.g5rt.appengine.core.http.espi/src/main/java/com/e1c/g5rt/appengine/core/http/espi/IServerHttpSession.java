// Stand-in for the application server's module com.e1c.g5rt.appengine.core.http.espi.
package com.e1c.g5rt.appengine.core.http.espi;

/** The session of a client. */
public interface IServerHttpSession {

	<T> T getAttribute(String name);

	String getId();

	void invalidate();

	<T> void setAttribute(String name, T value);
}
