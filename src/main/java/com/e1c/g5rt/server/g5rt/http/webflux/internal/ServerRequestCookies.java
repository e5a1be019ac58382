/*
 * Exposes the cookies of a reactive server request through the IRequestCookies interface: of()
 * takes the request's name-to-cookies multimap, and each lookup reads it by name. get, getAll and
 * contains all reject a null or empty name with IllegalArgumentException.
 */
package com.e1c.g5rt.server.g5rt.http.webflux.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5.rt.http.IRequestCookies;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.http.HttpCookie;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.MultiValueMap;

/**
 * Cookies from a server side request.
 */
public final class ServerRequestCookies implements IRequestCookies {

	/**
	 * Keyed by cookie name; one name maps to several cookies when the request carries it more than
	 * once.
	 */
	private final MultiValueMap<String, HttpCookie> cookies;

	private ServerRequestCookies(final MultiValueMap<String, HttpCookie> cookies) {
		this.cookies = cookies;
	}

	/**
	 * Creates a server cookies from the given request cookies.
	 * 
	 * @param request source for creating cookies
	 * @return a new instance of cookies from source request
	 */
	public static IRequestCookies of(final ServerHttpRequest request) {
		return new ServerRequestCookies(request.getCookies());
	}

	@Override
	@Nullable
	public String get(final String name) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name must not be null or empty");

		final List<HttpCookie> httpCookies = cookies.get(name);
		// A name that is absent or maps to an empty list yields null rather than throwing;
		// otherwise only the first cookie's value is returned.
		return httpCookies != null && !httpCookies.isEmpty() ? httpCookies.get(0).getValue() : null;
	}

	@Override
	public List<String> getAll(final String name) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name must not be null or empty");

		final List<HttpCookie> httpCookies = cookies.get(name);
		// Absent names give an empty list; otherwise values keep the cookies' order, so cookies
		// a=1 and a=2 give [1, 2].
		return httpCookies == null || httpCookies.isEmpty() ? Collections.emptyList()
				: httpCookies.stream().map(HttpCookie::getValue).collect(Collectors.toList());
	}

	@Override
	public boolean contains(String name) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name must not be null or empty");

		return cookies.containsKey(name);
	}

	@Override
	public int size() {
		// Counts the entries of values(), that is distinct names, not cookies: a=1, a=2 and b=3
		// give 2.
		return cookies.values().size();
	}

	@Override
	public String toString() {
		return cookies.toString();
	}
}
