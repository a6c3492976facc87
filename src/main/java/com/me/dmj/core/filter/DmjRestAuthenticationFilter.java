/*
 * JAX-RS runs filters with lower priority values first, so this check comes before
 * DmjRestAuthorizationFilter. A failure surfaces through DmjExceptionMapper as the error's status
 * and JSON.
 */
package com.me.dmj.core.filter;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.ext.Provider;

/**
 * Refuses a request that the server's login has not given a user.
 */
@Provider
@Priority(Priorities.AUTHENTICATION)
public class DmjRestAuthenticationFilter implements ContainerRequestFilter {

	@Override
	public void filter(ContainerRequestContext requestContext) {
		if (ApiFactoryProvider.getAuthUtilAccessAPI().getUserID() == null) {
			// Only the presence of a user ID is checked here; no other property of the user is
			// examined.
			throw new DmjAPIException(DmjCoreErr.getInstance().unauthenticated);
		}
	}
}
