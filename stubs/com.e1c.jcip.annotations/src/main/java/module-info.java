/** Stand-in for the application server's module com.e1c.jcip.annotations. */
module com.e1c.jcip.annotations {
	exports net.jcip.annotations;
}
