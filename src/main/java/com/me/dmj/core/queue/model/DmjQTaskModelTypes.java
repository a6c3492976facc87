/*
 * Byte codes for task model subclasses; code 0 is kept for the base DmjQueueTaskModel.
 */
package com.me.dmj.core.queue.model;

public enum DmjQTaskModelTypes {
	
	IDP((byte)1);
	
	
	private final byte type;
	public byte getType() {
		return this.type;
	}
	
	private DmjQTaskModelTypes( final byte type ) {
		this.type = type;
	}

}
