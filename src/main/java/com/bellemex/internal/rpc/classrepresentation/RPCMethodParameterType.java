package com.bellemex.internal.rpc.classrepresentation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The Java parameter type of a setter or method, and the conversion of a value as org.json parsed
 * it. Numbers stay as parsed (Integer, Long or Double); JSON null gives null.
 */
public enum RPCMethodParameterType {
	STRING(String.class),
	/**
	 * A method or setter taking NUMBER must declare Number, and it receives an Integer, Long or
	 * Double as parsed.
	 */
	NUMBER(Number.class),
	BOOLEAN(Boolean.class),
	HASHMAP(HashMap.class);

	private Class<?> javaClass;

	private RPCMethodParameterType(Class<?> javaClass) {
		this.javaClass = javaClass;
	}

	public Class<?> getJavaClass() {
		return javaClass;
	}

	/**
	 * Throws IllegalArgumentException when the value is of another type.
	 */
	public Object fromJSON(Object value) {
		// Checked first, so null passes for every type.
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		// Only HASHMAP converts: a JSONObject is not a HashMap, so it is rebuilt before isInstance
		// would reject it. A JSONArray is not converted and fails.
		if (this == HASHMAP && value instanceof JSONObject) {
			return toJava(value);
		}
		if (!javaClass.isInstance(value)) {
			throw new IllegalArgumentException(value + " is not a " + name().toLowerCase());
		}
		return value;
	}

	/**
	 * Objects become HashMaps and arrays ArrayLists, all the way down.
	 */
	private static Object toJava(Object value) {
		if (value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, toJava(object.opt(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toJava(array.opt(i)));
			}
			return list;
		}
		return value;
	}
}
