package com.me.dmj.core.filter;

import com.me.dmj.core.serialize.JsonType;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends an entity in one of the project's JSON forms (a JsonType, a JSONObject or a JSONArray) as
 * its JSON text.
 */
@Provider
public class DmjRestResponseFilter implements ContainerResponseFilter {

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		Object entity = responseContext.getEntity();
		if (entity instanceof JsonType) {
			entity = ((JsonType) entity).toJson();
		}
		if (entity instanceof JSONObject || entity instanceof JSONArray) {
			responseContext.setEntity(entity.toString(), null, MediaType.APPLICATION_JSON_TYPE);
		}
	}
}
