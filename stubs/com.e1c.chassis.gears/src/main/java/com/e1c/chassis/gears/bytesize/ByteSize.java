// Stand-in for the application server's module com.e1c.chassis.gears.
package com.e1c.chassis.gears.bytesize;

import java.math.BigInteger;

/** A size in bytes; 1 KB is 1024 bytes. */
public final class ByteSize {

	private static final BigInteger KILO = BigInteger.valueOf(1024);

	private final BigInteger bytes;

	private ByteSize(BigInteger bytes) {
		this.bytes = bytes;
	}

	public static ByteSize fromKBytes(BigInteger kbytes) {
		return new ByteSize(kbytes.multiply(KILO));
	}

	public BigInteger toBytes() {
		return bytes;
	}
}
