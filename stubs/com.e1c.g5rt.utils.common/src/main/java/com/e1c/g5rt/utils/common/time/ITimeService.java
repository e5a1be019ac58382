// Stand-in for the application server's module com.e1c.g5rt.utils.common.
package com.e1c.g5rt.utils.common.time;

import java.time.Instant;

/** The source of the current time; the server gives it as a bean. */
public interface ITimeService {

	Instant now();
}
