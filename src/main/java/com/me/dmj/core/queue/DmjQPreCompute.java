/*
 * Pre-compute result: whether to process, and which queue name to report.
 */
package com.me.dmj.core.queue;

public interface DmjQPreCompute {
	
	boolean isProcessAble();
	String getQueueName();

}
