// Stand-in for the application server's module g5rt.http.
package com.e1c.g5.rt.http.errors;

/** The request is malformed: status 400. */
public class BadRequestException extends HttpErrorException {

	public BadRequestException(String message, Throwable cause) {
		super(400, message, cause);
	}
}
