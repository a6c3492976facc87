/*
 * Lets an implementing type turn itself into bytes and rebuild itself from them, with both
 * directions delegated to SerializationUtil. byteObj yields a Byter, and base64ByteObj
 * Base64-encodes that Byter's bytes. The static deByte methods accept raw bytes, a stream or
 * Base64 text, and each ends in deserializing from a stream. The strictness and
 * post-initialization hooks return fixed defaults until an implementor overrides them.
 */
package com.me.dmj.core.serialize;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import org.json.JSONObject;

public interface ByteAble extends JsonType {
	
	public static final int NULL_STRICTNESS_CONFIG_INDICATOR = -1;
	public static final int DEFAULT_STRICTNESS_CONFIG_INDICATOR = 0;
	public static final int SPECIALIZED_STRICTNESS_CONFIG_INDICATOR = -2;
	
	default Byter byteObj() throws IOException {
		return byteObj(null);
	}
	
	/**
	 * A null parentClass is what the no-argument overload passes.
	 */
	default Byter byteObj(Class<? extends ByteAble> parentClass) throws IOException {
		return SerializationUtil.serialize(this, parentClass);
	}
	
	default byte[] base64ByteObj() throws IOException {
		return base64ByteObj(null);
	}
	
	default byte[] base64ByteObj(Class<? extends ByteAble> parentClass) throws IOException {
		Byter byter = byteObj(parentClass);
		
		// Base64 output is ASCII, so getBytes gives one byte per encoded character.
		return Base64.getEncoder().encodeToString(byter.getBytes()).getBytes();
	}
	
	default byte getStrictnessConfig(Class<? extends ByteAble> baseClass) {
		return DEFAULT_STRICTNESS_CONFIG_INDICATOR;
	}
	
	/**
	 * The default -1 means no enum strictness is configured.
	 */
	default int getStrictnessConfigAsIntForEnum(Class<? extends ByteAble> baseClass) {
		return NULL_STRICTNESS_CONFIG_INDICATOR;
	}
	
	static <T extends ByteAble> T deByteObj(byte[] b, Class<T> byteAbleClass) throws Exception{
		ByteArrayInputStream bis = null;
		try {
			bis = new ByteArrayInputStream(b);
			return deByteObj(bis, byteAbleClass);
		}
		finally {
			Byter.safeClose(bis);
		}
		
	}
	
	static <T extends ByteAble> T deByteObj(InputStream is, Class<T> byteAbleClass) throws Exception {
		return SerializationUtil.deSerialize(is, byteAbleClass);

	}
	
	static <T extends ByteAble> T deByteBase64Obj(String data, Class<T> byteAbleClass) throws Exception {
		// Text that is not valid Base64 makes decode throw IllegalArgumentException before any
		// deserialization.
		byte[] bytes = Base64.getDecoder().decode(data);
		return deByteObj(bytes, byteAbleClass);
		
	}
	
	@Override
	default JSONObject toJson() {
		return SerializationUtil.serializeToJson(this);
	}
	
	default boolean handlePostInitialization() {
		return false;
	}

}
