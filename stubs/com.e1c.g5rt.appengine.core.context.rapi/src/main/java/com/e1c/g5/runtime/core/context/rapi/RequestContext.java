// Stand-in for the application server's module com.e1c.g5rt.appengine.core.context.rapi.
package com.e1c.g5.runtime.core.context.rapi;

/** The context of a request in processing. */
public interface RequestContext {
}
