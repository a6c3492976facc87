package com.me.dmj.core.queue;

import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.dmj.core.factory.DmFactoryKeys;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.util.DmjUtil;

public class DmjQueueUtil {
	
	/**
	 * Do not add to DCQueue directly, always use this method to add to queue.
	 * 
	 * @throws Exception
	 */
	public static void addToQueue( final DCQueue queue, final DCQueueData queueData, final String qDataStr ) throws Exception {
		// The wait hint is set and the pre event fires before enqueueing, since the queue's own
		// thread may process the item before addToQueue returns.
		if( DmjUtil.isCsez() ) {
			DmFactoryProvider.getSingletonInstance( DmFactoryKeys.getInstance().utilApi ).setTestingWaitHintIndicator(queueData);
		}
		queueData.queueData = qDataStr;
		if( DmjUtil.isCsez() ) {
			DmjDevCsezQueueListenerHandler.invokeListeners( DmjDevCsezQueueListenerHandler.DM_PRE_PROC_EVENT , queue.getMeta(), queueData );
		}
		queue.addToQueue(queueData, qDataStr);
	}

}
