package com.me.dmj.core.error;

/**
 * Carries a DmjApiError up to the REST layer, where DmjExceptionMapper turns it into a response.
 */
public class DmjAPIException extends RuntimeException {

	private final DmjApiError dmjApiError;

	public DmjAPIException(DmjApiError dmjApiError) {
		super(dmjApiError == null ? null : dmjApiError.getErrorString());
		this.dmjApiError = dmjApiError;
	}

	public DmjApiError getDmjApiError() {
		return dmjApiError;
	}
}
