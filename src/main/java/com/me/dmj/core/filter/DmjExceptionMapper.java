package com.me.dmj.core.filter;

import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjApiError;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers a DmjAPIException with its error's HTTP status and the error's JSON as the body.
 */
@Provider
public class DmjExceptionMapper implements ExceptionMapper<DmjAPIException> {

	@Override
	public Response toResponse(DmjAPIException exception) {
		DmjApiError dmjApiError = exception.getDmjApiError();
		return Response.status(dmjApiError.getHttpStatus())
				.entity(String.valueOf(dmjApiError.toJSONObject()))
				.type(MediaType.APPLICATION_JSON_TYPE)
				.build();
	}
}
