package com.bellemex.internal.rpc.classrepresentation;

import com.bellemex.internal.rpc.controller.RPCRemoteObjectController;
import com.bellemex.internal.rpc.messagetype.RPCRequest;

/**
 * Runs a method in place of the reflective call. The request's params are the method's arguments,
 * already converted to their parameter types; the block must answer the request itself, at once or
 * later, through the controller. classInstance is null for a static method.
 */
public interface CallBlock {

	/**
	 * Nothing answers the request once perform returns, so if the block never responds, that id
	 * gets no answer. An exception thrown here becomes the error answer instead.
	 */
	public void perform(RPCRemoteObjectController remoteObjectController, RPCClassInstance classInstance,
			RPCClassMethod rpcClassMethod, RPCRequest request);
}
