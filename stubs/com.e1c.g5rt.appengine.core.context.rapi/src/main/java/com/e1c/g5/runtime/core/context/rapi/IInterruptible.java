// Stand-in for the application server's module com.e1c.g5rt.appengine.core.context.rapi.
package com.e1c.g5.runtime.core.context.rapi;

/** A request context whose processing can be interrupted. */
public interface IInterruptible extends RequestContext {

	void interrupt();
}
