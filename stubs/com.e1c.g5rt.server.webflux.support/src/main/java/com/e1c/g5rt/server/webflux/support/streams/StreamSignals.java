// Stand-in for the application server's module com.e1c.g5rt.server.webflux.support.
package com.e1c.g5rt.server.webflux.support.streams;

/** Signals a body's source gives its stream. */
public enum StreamSignals {
	/** The body has no more data. */
	END_OF_STREAM
}
