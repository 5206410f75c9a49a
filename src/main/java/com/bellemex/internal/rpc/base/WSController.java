/*
 * Registers the RPC class through which an ad page acts on the AdSpace its controller holds. Its
 * two static call blocks each do their action first and then answer the request through a shared
 * helper.
 */
package com.bellemex.internal.rpc.base;

import com.bellemex.internal.rpc.classrepresentation.CallBlock;
import com.bellemex.internal.rpc.classrepresentation.RPCClass;
import com.bellemex.internal.rpc.classrepresentation.RPCClassInstance;
import com.bellemex.internal.rpc.classrepresentation.RPCClassMethod;
import com.bellemex.internal.rpc.controller.RPCRemoteObjectController;
import com.bellemex.internal.rpc.messagetype.RPCRequest;
import com.bellemex.internal.rpc.messagetype.RPCResponse;

import org.json.JSONException;

/**
 * "wisp.ai.sdk": static calls on the AdSpace that shows the page. "close" closes the ad;
 * "adEndAction" tells the app's AdSoundsEventListener the ad has ended and answers the AdEndAction
 * name ("COLLAPSE", "DESTROY", or null when none is set).
 */
public class WSController {

	public static RPCClass registerRpcClass() {
		RPCClass rpcClass = new RPCClass(WSController.class, "wisp.ai.sdk");

		RPCClassMethod close = new RPCClassMethod("close", "close");
		close.setCallBlock(new CallBlock() {

			@Override
			public void perform(RPCRemoteObjectController remoteObjectController, RPCClassInstance classInstance,
					RPCClassMethod rpcClassMethod, RPCRequest request) {
				// The ad is closed before the answer is sent, and the answer's result is null.
				remoteObjectController.getAdSpace().closeAd();
				answer(remoteObjectController, request, null);
			}
		});

		RPCClassMethod adEndAction = new RPCClassMethod("adEndAction", "adEndAction");
		adEndAction.setCallBlock(new CallBlock() {

			@Override
			public void perform(RPCRemoteObjectController remoteObjectController, RPCClassInstance classInstance,
					RPCClassMethod rpcClassMethod, RPCRequest request) {
				// retrieveAdEndAction is called when the request arrives, so the answer reflects
				// the action set at that moment.
				answer(remoteObjectController, request, remoteObjectController.getAdSpace().retrieveAdEndAction());
			}
		});

		// Both are static methods, so the page calls them on the class without constructing an
		// instance.
		rpcClass.addStaticMethod(close);
		rpcClass.addStaticMethod(adEndAction);
		return rpcClass;
	}

	private static void answer(RPCRemoteObjectController remoteObjectController, RPCRequest request, Object result) {
		// A JSONException while building the response is swallowed, and the page then gets no
		// answer.
		try {
			RPCResponse response = request.createResponse();
			response.setResult(result);
			remoteObjectController.respondToRequest(response);
		} catch (JSONException e) {

		}
	}
}
