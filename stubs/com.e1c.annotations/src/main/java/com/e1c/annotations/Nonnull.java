// Stand-in for the application server's module com.e1c.annotations.
package com.e1c.annotations;

/** The annotated element is never null. */
public @interface Nonnull {
}
