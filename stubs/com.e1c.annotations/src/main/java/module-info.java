/** Stand-in for the application server's module com.e1c.annotations: nullness annotations. */
module com.e1c.annotations {
	exports com.e1c.annotations;
}
