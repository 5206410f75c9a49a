/*
 * Builds the whole success answer as a JSON object up front, then changes only its result.
 */
package com.bellemex.internal.rpc.messagetype;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON-RPC 2.0 success answer; the result is null until set.
 */
public class RPCResponse {

	private JSONObject json = new JSONObject();

	public RPCResponse(Object identifier) throws JSONException {
		json.put("jsonrpc", "2.0");
		json.put("id", RPCNotification.toJSONValue(identifier));
		// Set at the start so that an answer whose result is never set still carries the result
		// member.
		json.put("result", JSONObject.NULL);
	}

	public void setResult(Object result) throws JSONException {
		json.put("result", RPCNotification.toJSONValue(result));
	}

	public JSONObject toJSON() {
		return json;
	}
}
