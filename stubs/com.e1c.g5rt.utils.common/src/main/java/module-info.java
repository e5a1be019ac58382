/** Stand-in for the application server's module com.e1c.g5rt.utils.common. */
module com.e1c.g5rt.utils.common {
	exports com.e1c.g5rt.utils.common.time;
}
