/*
 * JAX-RS asks this resolver for a mapper by type. Every type receives this provider's single
 * instance, so any configuration applied to it holds for all types.
 */
package com.me.dmj.core.filter;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * The one Jackson ObjectMapper of the application.
 */
@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper> {

	private final ObjectMapper objectMapper = new ObjectMapper();

	@Override
	public ObjectMapper getContext(Class<?> type) {
		return objectMapper;
	}
}
