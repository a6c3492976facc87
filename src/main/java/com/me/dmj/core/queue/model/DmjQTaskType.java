/*
 * A queue task type identified by a byte code, which DmjQData resolves back to the registered
 * instance. Its strictness byte is that code.
 */
package com.me.dmj.core.queue.model;

import com.me.dmj.core.queue.DmjQData;
import com.me.dmj.core.serialize.ByteAble;

public interface DmjQTaskType extends ByteAble {
	
	byte getQTaskType();
	String getQueueName();
	
	static DmjQTaskType get( final byte qTaskType ) {
		return DmjQData.getInstance().getDmjQTaskTypeForByte( qTaskType );
	}
	
	@Override
	default  byte getStrictnessConfig(Class<? extends ByteAble> clazz) {
		return this.getQTaskType();
	}
	
	/**
	 * Throws NullPointerException for an unregistered code, because get returns null.
	 */
	static Class<? extends DmjQTaskType> getImpl( final byte qTaskType ) {
		return get(qTaskType).getClass();
	}
	
}
