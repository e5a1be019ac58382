// Stand-in for the application server's module com.e1c.g5i18n.
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

/** Makes the implementations of {@link Localizable} interfaces. */
public final class LocalizableFactory {

	private LocalizableFactory() {
	}

	/**
	 * A proxy whose methods return their {@link RuString} text with {0}, {1}... replaced by the arguments.
	 */
	public static <T> T create(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			RuString text = method.getAnnotation(RuString.class);
			if (text == null) {
				throw new UnsupportedOperationException(method.toString());
			}
			return MessageFormat.format(text.value(), args == null ? new Object[0] : args);
		}));
	}
}
