/*
 * Keeps a static list of queue listeners and passes queue events to them, but only when
 * DmjUtil.isCsez() is true. A caller passes one of three event codes: pre, actual or post
 * processing. Each code maps to one listener method, and the listeners run in the order they were
 * added. The metadata overload reduces to the queue-name overload.
 */
package com.me.dmj.core.queue;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueMetaData;
import com.me.dmj.core.queue.dev.DmjDevCsezQueueListener;
import com.me.dmj.core.util.DmjUtil;

import java.util.ArrayList;
import java.util.List;

public class DmjDevCsezQueueListenerHandler {
	
	/**
	 * Testing DCQueueData right  before the execution of its processor.
	 */
	public static final int DM_PRE_PROC_EVENT = 3;
	
	/**
	 * Testing DCQueueData during execution of its processor.
	 */
	public static final int DM_ACTUAL_PROC_EVENT = 4;
	
	/**
	 * Testing DCQueueData right after the execution of its processor.
	 */
	public static final int DM_POST_PROC_EVENT = 5;
	
	
	/**
	 * Listeners are only ever added, never removed. The same listener added twice is called twice
	 * per event.
	 */
	private static final List<DmjDevCsezQueueListener> DEV_CSEZ_QUEUE_LISTENERS = new ArrayList<>();
	
	public static void addQueueListener(final DmjDevCsezQueueListener dmjTestQueueListener) {
		if( dmjTestQueueListener != null ) {
			DEV_CSEZ_QUEUE_LISTENERS.add(dmjTestQueueListener);
		}
	}
	
	/**
	 * Any operation code other than 3, 4 or 5 does nothing.
	 */
	public static void invokeListeners( final int operation , final String queueName, final DCQueueData qData ) {
		if( DmjUtil.isCsez() ) {
			if( operation == DM_PRE_PROC_EVENT ) {
				for( DmjDevCsezQueueListener listener : DEV_CSEZ_QUEUE_LISTENERS ) {
					listener.handlePre(queueName, qData);
				}
			}
			else if( operation == DM_ACTUAL_PROC_EVENT ) {
				for( DmjDevCsezQueueListener listener : DEV_CSEZ_QUEUE_LISTENERS ) {
					listener.handleProc(queueName, qData);
				}
			}
			else if( operation == DM_POST_PROC_EVENT ) {
				for( DmjDevCsezQueueListener listener : DEV_CSEZ_QUEUE_LISTENERS ) {
					listener.handlePost(queueName, qData);
				}
			}
		}
	}
	
	/**
	 * A null meta skips every listener.
	 */
	public static void invokeListeners( final int operation , final DCQueueMetaData meta, final DCQueueData qData ) {
		if( meta != null ) {
			invokeListeners(operation, meta.queueName, qData);
		}
	}
	
}
