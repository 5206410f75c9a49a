package com.bellemex.internal.rpc.base;

import android.webkit.JavascriptInterface;

import com.bellemex.internal.rpc.controller.RPCRemoteObjectController;

/**
 * The page's "sdk" object. The page calls sdk.send(json) with one JSON-RPC 2.0 message; the
 * controller handles it on the main thread.
 */
public class JavascriptRpcBridge {

	private RPCRemoteObjectController remoteObjectController;

	public JavascriptRpcBridge(RPCRemoteObjectController remoteObjectController) {
		this.remoteObjectController = remoteObjectController;
	}

	/**
	 * Runs on the WebView's JavaBridge thread.
	 */
	@JavascriptInterface
	public void send(String message) {
		// Called on the JavaBridge thread, not the main thread. The controller moves the work to
		// the main thread; nothing here touches views.
		remoteObjectController.receiveMessage(message);
	}
}
