/** Stand-in for the application server's module com.e1c.chassis.app.runtime.api. */
module com.e1c.chassis.app.runtime.api {
	exports com.e1c.chassis.app.runtime.api;
}
