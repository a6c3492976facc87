/*
 * Marks types that can render themselves as a JSONObject, with hooks for JSON eligibility and null
 * handling.
 */
package com.me.dmj.core.serialize;

import com.me.dmj.core.util.DmjUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface JsonType {

	JSONObject toJson();
	
	/**
	 * Elements keep the list's order, and a null list or element throws NullPointerException.
	 */
	static JSONArray toJsonAr(List<? extends JsonType> jsonTypes) {
		JSONArray jsonArray = new JSONArray();
		for(JsonType jt: jsonTypes) {
			jsonArray.put(jt.toJson());
		}
		return jsonArray;
	}
	
	default boolean isJsonAble() {
		return true;
	}
	
	default boolean serializeNulls() {
		return true;
	}
	
	/**
	 * Passes this object's serializeNulls choice so each type decides whether null values are
	 * written.
	 */
	default void safeAddToJson(JSONObject jsonObject, String key, Object value) {
		DmjUtil.safeAddToJson(jsonObject, key, value, this.serializeNulls());
	}
}
