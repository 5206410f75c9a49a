/*
 * Holds an error's parts and turns them into a JSON-RPC error object only when sent, with the
 * domain under error.data.
 */
package com.bellemex.internal.rpc.messagetype.error;

import com.bellemex.internal.rpc.messagetype.RPCNotification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON-RPC 2.0 error answer, made by RPCErrorBuilder. The domain goes in error.data.domain.
 */
public class RPCError {

	private ErrorDomain domain;
	private int code;
	private Object identifier;
	private String message;

	/**
	 * Package-private, so errors are made through RPCErrorBuilder; identifier and message may be
	 * null.
	 */
	RPCError(ErrorDomain domain, int code, Object identifier, String message) {
		this.domain = domain;
		this.code = code;
		this.identifier = identifier;
		this.message = message;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("domain", domain.toString());
		JSONObject error = new JSONObject();
		error.put("code", code);
		error.put("message", message);
		error.put("data", data);
		JSONObject json = new JSONObject();
		json.put("jsonrpc", "2.0");
		// A null id goes through toJSONValue as JSON null, since a plain put of null would drop
		// the key.
		json.put("id", RPCNotification.toJSONValue(identifier));
		json.put("error", error);
		return json;
	}
}
