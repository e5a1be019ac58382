// Stand-in for the application server's module com.e1c.annotations.
package com.e1c.annotations;

/** The annotated element may be null. */
public @interface Nullable {
}
