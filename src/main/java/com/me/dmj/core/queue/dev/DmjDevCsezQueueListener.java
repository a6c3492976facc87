/*
 * Callbacks for the pre, actual and post queue processing events. Implementers supply the three
 * queue-name methods. The metadata default overloads pass meta.queueName to them and do nothing
 * when meta is null.
 */
package com.me.dmj.core.queue.dev;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueMetaData;

public interface DmjDevCsezQueueListener {
	
	/**
	 * Called before the item is added to its queue.
	 */
	void handlePre( final String queueName , final DCQueueData qData );
	
	default void handlePre( final DCQueueMetaData meta , final DCQueueData qData ) {
		if( meta != null ) {
			this.handlePre( meta.queueName , qData );
		}
	}
	
	void handleProc( final String queueName , final DCQueueData qData );
	
	default void handleProc( final DCQueueMetaData meta , final DCQueueData qData ) {
		if( meta != null ) {
			this.handleProc( meta.queueName , qData );
		}
	}
	
	void handlePost( final String queueName , final DCQueueData qData );
	
	default void handlePost( final DCQueueMetaData meta , final DCQueueData qData ) {
		if( meta != null ) {
			this.handlePost( meta.queueName , qData );
		}
	}

}
