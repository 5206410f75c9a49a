package com.bellemex.internal.rpc.classrepresentation;

/**
 * The page can only write properties; values flow back to it as instance events.
 */
public enum RPCClassPropertyMode {
	/**
	 * Only writes reach a property; the controller has no read operation.
	 */
	READ_WRITE
}
