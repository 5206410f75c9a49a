/* Stand-in for the Facebook Android SDK 3.x graph object proxies (the real SDK can't be had here): one class behind GraphObject and OpenGraphAction. */
package com.facebook.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

class JsonGraphObject implements OpenGraphAction {

	private final JSONObject json;

	JsonGraphObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}

	public Object getProperty(String propertyName) {
		return json.opt(propertyName);
	}

	public void setProperty(String propertyName, Object propertyValue) {
		try {
			json.put(propertyName, propertyValue);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public <T extends GraphObject> GraphObjectList<T> getPropertyAsList(String propertyName, Class<T> graphObjectClass) {
		JSONArray array = json.optJSONArray(propertyName);
		if (array == null) {
			return null;
		}
		JsonGraphObjectList<T> list = new JsonGraphObjectList<T>();
		for (int i = 0; i < array.length(); i++) {
			// In this stub only GraphObject and OpenGraphAction pass this cast, whereas the real
			// SDK builds a proxy for any GraphObject interface.
			list.add(graphObjectClass.cast(new JsonGraphObject(array.optJSONObject(i))));
		}
		return list;
	}

	public void setType(String type) {
		setProperty("type", type);
	}

	private static class JsonGraphObjectList<T> extends ArrayList<T> implements GraphObjectList<T> {
	}
}
