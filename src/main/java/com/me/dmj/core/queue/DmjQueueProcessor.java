/*
 * Runs queue processing as a fixed template. processData may run preCompute, then picks the queue
 * name, then calls one of two processDmData hooks between the actual and post listener events. A
 * subclass opts in to pre-compute by overriding isPreComputeRequired and preCompute.
 */
package com.me.dmj.core.queue;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.dmj.core.util.DmjUtil;

public abstract class DmjQueueProcessor<T extends DmjQPreCompute> extends DCQueueDataProcessor {
		
	protected boolean isPreComputeRequired() {
		return false;
	}
	
	/**
	 * @return  T extends DmjQPreCompute
	 */
	protected T preCompute( final DCQueueData qData ) {
		return null;
	}
	
	
	protected void processDmData( final DCQueueData qData ) {
		//processing hook used when no pre-compute is required.
	}
	
	protected void processDmData( final T t, final DCQueueData qData ) {
		//processing hook used with the pre-computed T.
	}
	
	
	
	/**
	 * Uses the pre-computed queue name, and falls back to the processor's own queueName when t is
	 * null or its name is empty.
	 */
	private String getDmQueueName( final T t ) {
		String dmQueue=null;
		if( t != null ) {
			dmQueue = t.getQueueName();
		}
		if( DmjUtil.isStringEmpty(dmQueue) ) {
			dmQueue =  super.queueName ;
		}
		return dmQueue;
	}
	
	public final void processData(DCQueueData qData) {
		T t = null;
		final boolean isPreCompute = this.isPreComputeRequired() ;
		if( isPreCompute ) {
			t = this.preCompute( qData );
		}

		final String dmQueue = getDmQueueName( t );
		// When pre-compute is required, a null result, or one that is not processable, skips both
		// the hook and the listener events.
		if( !isPreCompute || ( t != null && t.isProcessAble() ) ) {
			if( DmjUtil.isCsez() ) {
				DmjDevCsezQueueListenerHandler.invokeListeners( DmjDevCsezQueueListenerHandler.DM_ACTUAL_PROC_EVENT , dmQueue, qData);
			}
			if( isPreCompute ) {
				this.processDmData( t, qData );
			}
			else {
				this.processDmData( qData );
			}
			if( DmjUtil.isCsez() ) {
				DmjDevCsezQueueListenerHandler.invokeListeners( DmjDevCsezQueueListenerHandler.DM_POST_PROC_EVENT , dmQueue, qData);
			}
		}
		
	}
	
	
}
