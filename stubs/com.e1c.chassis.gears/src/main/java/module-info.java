/** Stand-in for the application server's module com.e1c.chassis.gears. */
module com.e1c.chassis.gears {
	exports com.e1c.chassis.gears.time;
	exports com.e1c.chassis.gears.bytesize;
}
