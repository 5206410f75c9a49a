package com.bellemex.internal.rpc.base;

import com.bellemex.internal.rpc.controller.RPCRemoteObjectController;

/**
 * Implemented by classes the page constructs through the bridge. The controller creates them with
 * their no-arg constructor, hands itself over at once, and calls destruct when the page destroys
 * the instance.
 */
public interface RPCProtocol {

	public void setRemoteObjectController(RPCRemoteObjectController remoteObjectController);

	/**
	 * Release the controller here; the instance must not send events afterwards.
	 */
	public void destruct();
}
