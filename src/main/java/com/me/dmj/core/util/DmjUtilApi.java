/*
 * Supplies the base answers for DmFactoryRegApi: no Csez mode, a fixed set of Jersey providers and
 * filters, and no queue hint.
 */
package com.me.dmj.core.util;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.dmj.core.factory.DmFactoryRegApi;
import com.me.dmj.core.filter.DmjExceptionMapper;
import com.me.dmj.core.filter.DmjRestAuthenticationFilter;
import com.me.dmj.core.filter.DmjRestAuthorizationFilter;
import com.me.dmj.core.filter.DmjRestResponseFilter;
import com.me.dmj.core.filter.ObjectMapperProvider;

import java.util.HashSet;
import java.util.Set;

public class DmjUtilApi implements DmFactoryRegApi{


	public boolean isCsez() {
		return false;
	}

	/**
	 * A new set is built on each call, so callers may change it freely. Capacity 5 becomes a table
	 * of 8 with a resize threshold of 6, so the five entries fit without a resize.
	 */
	public Set<Class<?>> getDmjJerseyControllers() {
		Set<Class<?>> dmjJerseyControllers = new HashSet<>(5);
		dmjJerseyControllers.add(DmjExceptionMapper.class);
		dmjJerseyControllers.add(DmjRestAuthenticationFilter.class);
		dmjJerseyControllers.add(DmjRestAuthorizationFilter.class);
		dmjJerseyControllers.add(DmjRestResponseFilter.class);
		dmjJerseyControllers.add(ObjectMapperProvider.class);
		
		return dmjJerseyControllers;
	}
	
	/**
	 * Here the queue data is left unchanged.
	 */
	public void setTestingWaitHintIndicator(DCQueueData dcQueueData) {
		
	}

	
}
