package com.e1c.g5rt.server.g5rt.http.webflux.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.g5.rt.http.Cookie;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.springframework.http.ResponseCookie;

/**
 * Converts cookies into Spring {@link ResponseCookie response cookies}.
 */
class CookieConverter {

	/**
	 * Source of the current time for converting an absolute expiry into a relative max age.
	 */
	private ITimeService timeService;

	CookieConverter(final ITimeService timeService) {
		this.timeService = timeService;
	}

	@Nonnull
	ResponseCookie toResponseCookie(final Cookie cookie) {
		final ResponseCookie.ResponseCookieBuilder builder = ResponseCookie.from(cookie.getName(), cookie.getValue());
		if (cookie.getDomain() != null)
			builder.domain(cookie.getDomain());
		if (cookie.getPath() != null)
			builder.path(encodeValue(cookie.getPath()));
		// set max age in case of expected expiration
		// deleted cookie has priority and gets 0 max age
		if (cookie.isDeleted()) {
			// Deletion takes precedence over any expiry time.
			builder.maxAge(0);
		} else if (cookie.getExpiresAt() != null) {
			long currentTimeSec = this.timeService.now().getEpochSecond();
			// Max age is expiry minus now in seconds; an expiry 30 s ahead gives 30, and one
			// already past gives 0, so the client drops the cookie.
			builder.maxAge(Duration.ofSeconds(Math.max(0, cookie.getExpiresAt().getEpochSecond() - currentTimeSec)));
		}
		builder.secure(cookie.isSecure());
		builder.httpOnly(cookie.isHttpOnly());

		return builder.build();
	}

	private String encodeValue(final String source) {
		if (source == null || source.isEmpty())
			return source;

		// Printable ASCII 0x20..0x7E is kept as is; any other char is URL-encoded as UTF-8, so "é"
		// becomes "%C3%A9". Each code point is encoded whole, so a surrogate pair stays one character.
		return source.codePoints().sequential().mapToObj(code -> 0x20 <= code && code <= 0x7E ? Character.toString(code)
				: URLEncoder.encode(Character.toString(code), StandardCharsets.UTF_8)).reduce((c1,
						c2) -> c1 + c2).get();
	}
}
