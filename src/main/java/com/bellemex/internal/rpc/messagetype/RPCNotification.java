package com.bellemex.internal.rpc.messagetype;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON-RPC 2.0 message with a method and no id: nobody answers it. The SDK sends instance events
 * to the page this way.
 */
public class RPCNotification {

	private String method;
	private Object[] params;

	public RPCNotification(String method, Object[] params) {
		this.method = method;
		this.params = params;
	}

	public String getMethod() {
		return method;
	}

	public Object[] getParams() {
		return params;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		// No id is written; that is what makes this a notification rather than a request.
		json.put("jsonrpc", "2.0");
		json.put("method", method);
		JSONArray array = new JSONArray();
		for (Object param : params) {
			array.put(toJSONValue(param));
		}
		json.put("params", array);
		return json;
	}

	/**
	 * Enums go as their toString (PlayerState gives "closed"), maps and lists as objects and arrays,
	 * null as JSON null.
	 */
	public static Object toJSONValue(Object value) {
		return value instanceof Enum ? value.toString() : JSONObject.wrap(value);
	}
}
