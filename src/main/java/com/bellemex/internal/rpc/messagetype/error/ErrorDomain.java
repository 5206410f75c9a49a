package com.bellemex.internal.rpc.messagetype.error;

/**
 * Where an error comes from: RPC for the bridge itself (the JSON-RPC 2.0 codes), ANDROID for the
 * SDK code a call reached.
 */
public enum ErrorDomain {
	RPC,
	/**
	 * The controller's own errors never use this domain.
	 */
	ANDROID
}
