// Stand-in for the application server's module com.e1c.chassis.app.runtime.api.
package com.e1c.chassis.app.runtime.api;

/** Why the server stops; the server makes it. */
public interface ShutdownRequest {

	/** True when the stop does not wait for work in flight. */
	boolean isFast();
}
