/*
 * Checked exception for a failed network request, created from a message or from the throwable
 * that caused it.
 */
package com.dalrozo.vj.outside.android.xutils.exception;

/** A network failure of a request. */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpException(String message) {
		super(message);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
