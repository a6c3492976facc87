/*
 * Holds a queue task payload: serialized data bytes, a task type and a queue name, written by
 * ByteAble using the ByteSerial ids. Instances are made through Builder, which copies the fields
 * one by one, and setting a task type also sets the queue name from it. The strictness byte
 * written for an object names its concrete class: 0 for the base class, otherwise the code from
 * DmjQData. getImpl reverses that lookup when reading back. The JSON and string forms are computed
 * once and then cached.
 */
package com.me.dmj.core.queue.model;

import com.me.dmj.core.queue.DmjQData;
import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;
import com.me.dmj.core.util.DmjUtil;

import java.io.IOException;

import org.json.JSONObject;

public class DmjQueueTaskModel implements ByteAble {
	
	@ByteSerial(id = 1)
	private final byte qData[];
	
	@ByteSerial(id = 2)
	private final DmjQTaskType taskType;
	
	@ByteSerial(id = 3)
	private final String queueName;
	
	private String toJsonStr;
	private JSONObject toJson;
	
	/**
	 * A null builder leaves all three fields null through the default getters.
	 */
	protected DmjQueueTaskModel( final Builder builder ) {
		boolean isNull = builder==null;
		qData = isNull ? getDefaultQData(): builder.getqData();
		taskType = isNull ? getDefaultTaskType(): builder.getTaskType();
		queueName = isNull ? getDefaultQueueName(): builder.getQueueName();
	}
	
	
	private DmjQueueTaskModel() {
		this(null);
	}
	
	

	
	/**
	 * Computed once and reused, since the serialized fields are final.
	 */
	@Override
	public final JSONObject toJson() {
		if( toJson==null ) {
			toJson = ByteAble.super.toJson();
		}
		return toJson;
	}
	
	@Override
	public final String toString() {
		if( toJsonStr == null ) {
			toJsonStr = DmjUtil.getPrettyJSON(this.toJson() );
		}
		return toJsonStr;
	}
	
	
	public static Builder newBuilder() {
		// The cast selects the model-copying constructor, which, given null, starts every field at
		// null.
		return new Builder((DmjQueueTaskModel)null);
	}
	
	private Builder toBuilder() {
		return new Builder(this);
	}
	
	
	public static class Builder{
		
		private byte[] qData;
		private DmjQTaskType taskType;
		private String queueName;
		
		
		/**
		 * The copy shares the qData array with the source builder.
		 */
		protected Builder( Builder builder) {
			this.qData = builder.qData;
			this.taskType = builder.taskType;
			this.queueName = builder.queueName;
		}
		
		protected Builder( DmjQueueTaskModel dqtm) {
			boolean isNull = dqtm==null;
			this.qData =  isNull ? getDefaultQData(): dqtm.getqData();
			this.taskType =  isNull ? getDefaultTaskType(): dqtm.getTaskType();
			this.queueName =  isNull ? getDefaultQueueName(): dqtm.getQueueName();
		}
		
		private byte[] getqData() {
			return qData;
		}
		
		public Builder setqData(final byte[] qData) {
			this.qData = qData;
			return this;
		}
		
		/**
		 * Stores the serialized bytes of the ByteAble; a null argument throws
		 * NullPointerException.
		 */
		public Builder setqData( final ByteAble qData ) throws IOException {
			return this.setqData( qData.byteObj().getBytes() );
		}
		
		
		private DmjQTaskType getTaskType() {
			return taskType;
		}
		
		/**
		 * Also overwrites queueName with the type's own name, so a null taskType throws
		 * NullPointerException.
		 */
		public <T extends DmjQTaskType> Builder setTaskType(T taskType) {
			this.taskType = taskType;
			setQueueName( taskType.getQueueName() );
			return this;
		}
		
		private String getQueueName() {
			return queueName;
		}
		
		private void setQueueName(String queueName) {
			this.queueName = queueName;
		}
		
		public DmjQueueTaskModel build() throws Exception {
			return new DmjQueueTaskModel(this);
		}		
		
	}

	public byte[] getqData() {
		return qData;
	}


	public DmjQTaskType getTaskType() {
		return taskType;
	}


	public String getQueueName() {
		return queueName;
	}
	
	
	/**
	 * The base class writes 0. Subclasses write the byte registered for their own class, or -1 if
	 * it is unregistered.
	 */
	@Override
	public final byte getStrictnessConfig(Class<? extends ByteAble> clazz) {
		if( getClass().equals(DmjQueueTaskModel.class)) {
			return 0;
		}
		return DmjQData.getInstance().getByteForQTaskModelClass( getClass() );
	}
	
	/**
	 * Example: 0 gives the base class, 1 gives whichever class was registered for IDP, and an
	 * unregistered code gives null.
	 */
	public static Class<? extends DmjQueueTaskModel> getImpl( final byte type ){
		if(type == 0) {
			return DmjQueueTaskModel.class;
		}
		return DmjQData.getInstance().getQTaskModelClassForByte(type);
	}
	
	
	private static byte[] getDefaultQData() {
		return null;
	}

	private static String getDefaultQueueName() {
		return null;
	}

	private static DmjQTaskType getDefaultTaskType() {
		return null;
	}

}
