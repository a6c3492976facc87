/*
 * Runs at the authorization priority, after the authentication filter has required a user. Only
 * the first matched resource is tested. It receives the customer ID as text, or null when there is
 * none, together with the user ID, the request path and the path parameters. An exception thrown
 * by authorize aborts the request.
 */
package com.me.dmj.core.filter;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.dmj.core.IdAuthorizer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

/**
 * Has a matched resource that is an IdAuthorizer authorize the request from its path parameters;
 * what it hands back becomes the request's properties. Other resources pass.
 */
@Provider
@Priority(Priorities.AUTHORIZATION)
public class DmjRestAuthorizationFilter implements ContainerRequestFilter {

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		UriInfo uriInfo = requestContext.getUriInfo();
		List<Object> matchedResources = uriInfo.getMatchedResources();
		if (!matchedResources.isEmpty() && matchedResources.get(0) instanceof IdAuthorizer) {
			IdAuthorizer idAuthorizer = (IdAuthorizer) matchedResources.get(0);
			HashMap<String, Object> properties;
			// filter may throw only IOException among checked exceptions, so any other checked one
			// is wrapped. Runtime exceptions pass through unchanged, which lets a DmjAPIException
			// reach its mapper.
			try {
				properties = idAuthorizer.authorize(Objects.toString(CustomerInfoUtil.getInstance().getCustomerId(), null),
						ApiFactoryProvider.getAuthUtilAccessAPI().getUserID(), uriInfo.getPath(), uriInfo.getPathParameters());
			} catch (IOException | RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
			// A null result adds no properties; otherwise each entry becomes a request property
			// under the same name.
			if (properties != null) {
				properties.forEach(requestContext::setProperty);
			}
		}
	}
}
