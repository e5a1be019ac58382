// Stand-in for the application server's module com.e1c.g5rt.server.instance.lifecycle.
package com.e1c.g5rt.server.instance.lifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The logger of the server's start and stop. */
public final class LifecycleLogging {

	public static final Logger LOGGER = LoggerFactory.getLogger(LifecycleLogging.class);

	private LifecycleLogging() {
	}
}
