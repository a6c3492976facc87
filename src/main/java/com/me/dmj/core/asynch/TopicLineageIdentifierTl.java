/*
 * Keeps, for each thread, the request meta of the lineage its code currently runs under. Package
 * code sets and clears it, and ExecutionService reads it when deciding dynamic switches.
 */
package com.me.dmj.core.asynch;

import java.util.logging.Level;

public final class TopicLineageIdentifierTl {
	
	/**
	 * captures the present lineage from where the code is run
	 */
	static ThreadLocal<AsyncReqMeta> topicLineageIdentifierTl=new ThreadLocal<>();
	
	static void clearTopicLineageIdentifierTl() {
		topicLineageIdentifierTl.remove();
	}
	
	public static AsyncReqMeta getTopicLineageIdentifierTl() {
		return topicLineageIdentifierTl.get();
	}
	
	static void setTopicLineageIdentifierTl(AsyncReqMeta arm) {
		topicLineageIdentifierTl.set(arm);
		DmThreadPoolExecutor.LOGGER.log(Level.INFO, "setTopicLineageIdentifierTl:{0}",arm);
	}
}
