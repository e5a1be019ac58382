/** Stand-in for the application server's module com.e1c.g5rt.appengine.core.context.rapi. */
module com.e1c.g5rt.appengine.core.context.rapi {
	exports com.e1c.g5.runtime.core.context.rapi;
}
