package com.bellemex.internal.rpc.controller;

import com.bellemex.internal.rpc.messagetype.RPCNotification;
import com.bellemex.internal.rpc.messagetype.RPCRequest;
import com.bellemex.internal.rpc.messagetype.error.RPCError;

/**
 * Told, on the main thread, of each message from the page: a request before it is dispatched, a
 * notification (which is not dispatched), and each error the controller answers a message with.
 */
public interface RPCControllerCallback {

	/**
	 * Called before dispatch, so the answer is not known yet.
	 */
	public void rpcControllerReceivedRequest(RPCRequest request);

	public void rpcControllerReceivedNotification(RPCNotification notification);

	/**
	 * Also called for parse errors, whose id is null.
	 */
	public void rpcControllerReceivedError(RPCError error);
}
