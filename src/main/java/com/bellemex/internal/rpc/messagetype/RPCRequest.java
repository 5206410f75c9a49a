package com.bellemex.internal.rpc.messagetype;

import org.json.JSONException;

/**
 * A JSON-RPC 2.0 request from the page; it is answered by exactly one RPCResponse or RPCError
 * with the same id.
 */
public class RPCRequest extends RPCNotification {

	/**
	 * Whatever JSON value the page sent as id, echoed unchanged into the answer.
	 */
	private Object identifier;

	public RPCRequest(Object identifier, String method, Object[] params) {
		super(method, params);
		this.identifier = identifier;
	}

	public Object getIdentifier() {
		return identifier;
	}

	public RPCResponse createResponse() throws JSONException {
		return new RPCResponse(identifier);
	}
}
