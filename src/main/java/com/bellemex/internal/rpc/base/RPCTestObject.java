/*
 * Registers a test class with the RPC bridge and implements its instances. A page can create one,
 * write its message, read the message back and call a static echo. The controller attaches itself
 * through setRemoteObjectController and is dropped by destruct. After that, setting the message
 * still stores it but sends no event.
 */
package com.bellemex.internal.rpc.base;

import com.bellemex.internal.rpc.classrepresentation.CallBlock;
import com.bellemex.internal.rpc.classrepresentation.RPCClass;
import com.bellemex.internal.rpc.classrepresentation.RPCClassInstance;
import com.bellemex.internal.rpc.classrepresentation.RPCClassMethod;
import com.bellemex.internal.rpc.classrepresentation.RPCClassProperty;
import com.bellemex.internal.rpc.classrepresentation.RPCClassPropertyMode;
import com.bellemex.internal.rpc.classrepresentation.RPCMethodParameterType;
import com.bellemex.internal.rpc.controller.RPCRemoteObjectController;
import com.bellemex.internal.rpc.messagetype.RPCRequest;
import com.bellemex.internal.rpc.messagetype.RPCResponse;

import org.json.JSONException;

/**
 * "wisp.ai.Test": lets a page check the bridge. Setting "message" sends it back as a "message"
 * event, "getMessage" answers it, and the static "echo" answers its argument.
 */
public class RPCTestObject implements RPCProtocol {

	private RPCRemoteObjectController remoteObjectController;
	private String message;

	@Override
	public void setRemoteObjectController(RPCRemoteObjectController remoteObjectController) {
		this.remoteObjectController = remoteObjectController;
	}

	@Override
	public void destruct() {
		remoteObjectController = null;
	}

	public void setMessage(String message) {
		this.message = message;
		// The check covers an instance with no controller yet or one already destructed. The value
		// is stored either way.
		if (remoteObjectController != null) {
			remoteObjectController.sendInstanceEvent(this, "message", message);
		}
	}

	public String getMessage() {
		return message;
	}

	public static RPCClass registerRpcClass() {
		RPCClass rpcClass = new RPCClass(RPCTestObject.class, "wisp.ai.Test");
		// Page writes to "message" go through setMessage with one string argument, and the
		// property can also be read.
		rpcClass.addProperty(new RPCClassProperty("message", RPCClassPropertyMode.READ_WRITE, "setMessage", RPCMethodParameterType.STRING));
		// The page's "getMessage" maps by name to the Java method of the same name and takes no
		// arguments.
		rpcClass.addInstanceMethod(new RPCClassMethod("getMessage", "getMessage"));

		RPCClassMethod echo = new RPCClassMethod("echo", "echo", RPCMethodParameterType.STRING);
		// echo runs as a call block with no instance and answers the request itself.
		echo.setCallBlock(new CallBlock() {

			@Override
			public void perform(RPCRemoteObjectController remoteObjectController, RPCClassInstance classInstance,
					RPCClassMethod rpcClassMethod, RPCRequest request) {
				try {
					// If building the response throws a JSONException, no answer is sent.
					RPCResponse response = request.createResponse();
					// The first parameter is returned unchanged, so echo("hi") answers "hi".
					response.setResult(request.getParams()[0]);
					remoteObjectController.respondToRequest(response);
				} catch (JSONException e) {

				}
			}
		});
		rpcClass.addStaticMethod(echo);
		return rpcClass;
	}
}
