/*
 * Holds two two-way registries, one mapping byte codes to queue task types and one mapping byte
 * codes to task model classes, so both can be written and read back as single bytes. The instance
 * comes from DmFactoryProvider as a singleton, so every caller shares the same maps. Entries must
 * be registered before they are looked up. Each code, and each type or class, may be registered
 * only once. A clash on either side throws before anything is stored, which keeps each pair of
 * maps inverse to each other.
 */
package com.me.dmj.core.queue;

import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmSingletonIndicator;
import com.me.dmj.core.queue.model.DmjQTaskModelTypes;
import com.me.dmj.core.queue.model.DmjQTaskType;
import com.me.dmj.core.queue.model.DmjQueueTaskModel;

import java.util.HashMap;

public final class DmjQData implements DmSingletonIndicator {
	
	private DmjQData()  {}
	public static DmjQData getInstance() {
		return DmFactoryProvider.getSingletonInstance(DmjQData.class);
	}
	
	/**
	 * This map is the inverse of qTaskTypeByteHashMap, and registerQTaskTypes fills both together.
	 */
	private final HashMap<Byte, DmjQTaskType> byteQTaskTypeHashMap=new HashMap<>();
	private final HashMap<DmjQTaskType, Byte> qTaskTypeByteHashMap=new HashMap<DmjQTaskType, Byte>();
	
	private final HashMap<Byte, Class<? extends DmjQueueTaskModel>> byteClassHashMap=new HashMap<>();
	private final HashMap<Class<? extends DmjQueueTaskModel>, Byte> classByteHashMap=new HashMap<>();
	
	
	
	public void registerQTaskTypes(final DmjQTaskType dqtts) {
		byte b = dqtts.getQTaskType();
		if( byteQTaskTypeHashMap.containsKey(b)) {
			DmjQTaskType existingQTaskType = byteQTaskTypeHashMap.get(b);
			throw new UnsupportedOperationException(b+" already exists against "+existingQTaskType);
		}
		if( qTaskTypeByteHashMap.containsKey( dqtts ) ) {
			final byte existingByte = qTaskTypeByteHashMap.get( dqtts );
			throw new UnsupportedOperationException( dqtts + " already exists against " + existingByte );
		}
		byteQTaskTypeHashMap.put(b, dqtts);
		qTaskTypeByteHashMap.put(dqtts, b);
	}
	
	/**
	 * Returns -1 for an unregistered type, so a caller cannot tell that apart from a type
	 * registered under code -1.
	 */
	public byte getByteForQTaskType( final DmjQTaskType dmjQTaskType ) {
		if( qTaskTypeByteHashMap.containsKey( dmjQTaskType ) ) {
			final Byte b = qTaskTypeByteHashMap.get(dmjQTaskType);
			if( b != null ) {
				return b;
			}
		}
		return -1;
	}
	
	public DmjQTaskType getDmjQTaskTypeForByte(final Byte b) {
		return byteQTaskTypeHashMap.get(b);
	}
	
	
	public Class<? extends DmjQueueTaskModel> getQTaskModelClassForByte( final Byte b ) {
		return byteClassHashMap.get(b);
	}
	
	
	public byte getByteForQTaskModelClass( final Class<? extends DmjQueueTaskModel> clazz) {
		if( classByteHashMap.containsKey( clazz ) ) {
			final Byte b = classByteHashMap.get(clazz);
			if( b != null  ) {
				return b;
			}
		}
		return -1;
	}
	
	/**
	 * Example: once IDP (code 1) is registered with class X, registering another class under code
	 * 1 throws, and so does registering X again under any other code.
	 */
	public void registerQTaskModelTypes(final DmjQTaskModelTypes dqtmts, final Class<? extends DmjQueueTaskModel> clazz) {
		byte b = dqtmts.getType();
		if( byteClassHashMap.containsKey( b ) ) {
			final Class<? extends DmjQueueTaskModel> existingClazz = byteClassHashMap.get(b);
			throw new UnsupportedOperationException( b + " already exists against " + existingClazz);
		}
		if( classByteHashMap.containsKey( clazz ) ) {
			final byte existingByte =  classByteHashMap.get(clazz);
			throw new UnsupportedOperationException( clazz+" already exists against "+existingByte );
		}
		
		byteClassHashMap.put(b, clazz );
		classByteHashMap.put(clazz, b );
	}
	
	

}
