// Stand-in for the application server's module com.e1c.jcip.annotations.
package net.jcip.annotations;

/** The annotated field is accessed only while holding the named lock. */
public @interface GuardedBy {
	String value();
}
