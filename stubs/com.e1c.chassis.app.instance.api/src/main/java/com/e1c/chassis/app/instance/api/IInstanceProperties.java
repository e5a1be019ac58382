// Stand-in for the application server's module com.e1c.chassis.app.instance.api.
package com.e1c.chassis.app.instance.api;

/** Settings of the server instance; the server gives it as a bean. */
public interface IInstanceProperties {

	/** True when failure details, such as stack traces, are sent to the user. */
	boolean showFailureDetailsToUser();
}
