/* Stand-in for the Facebook Android SDK 3.x GraphObject (the real SDK can't be had here): a view of a JSONObject. */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {

	JSONObject getInnerJSONObject();

	Object getProperty(String propertyName);

	void setProperty(String propertyName, Object propertyValue);

	/**
	 * Each element of the array property, wrapped; null when there is no such array.
	 */
	<T extends GraphObject> GraphObjectList<T> getPropertyAsList(String propertyName, Class<T> graphObjectClass);

	final class Factory {

		private Factory() {
		}

		public static GraphObject create(JSONObject json) {
			return new JsonGraphObject(json);
		}

		/**
		 * An empty object; GraphObject and OpenGraphAction are the types it can be.
		 */
		public static <T extends GraphObject> T create(Class<T> graphObjectClass) {
			// Other interfaces throw ClassCastException here; the real SDK proxies any.
			return graphObjectClass.cast(new JsonGraphObject(new JSONObject()));
		}
	}
}
