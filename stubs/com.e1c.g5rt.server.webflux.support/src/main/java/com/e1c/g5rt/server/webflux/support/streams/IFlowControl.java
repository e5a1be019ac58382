// Stand-in for the application server's module com.e1c.g5rt.server.webflux.support.
package com.e1c.g5rt.server.webflux.support.streams;

/** The demand side of a body's source. */
public interface IFlowControl {

	/** Waits until the source can take requests. */
	void awaitSource();

	/** Asks the source for that many more buffers. */
	void request(int count);

	/** Tells the source that no more data is wanted. */
	void cancel();
}
