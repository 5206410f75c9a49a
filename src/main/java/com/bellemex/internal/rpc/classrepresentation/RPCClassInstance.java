package com.bellemex.internal.rpc.classrepresentation;

/**
 * An object the page constructed, under the id the page uses for it.
 */
public class RPCClassInstance {

	/**
	 * Unique within one controller: ids count up from 1 and are never reused.
	 */
	private int id;
	private RPCClass rpcClass;
	private Object instance;

	public RPCClassInstance(int id, RPCClass rpcClass, Object instance) {
		this.id = id;
		this.rpcClass = rpcClass;
		this.instance = instance;
	}

	public int getId() {
		return id;
	}

	public RPCClass getRpcClass() {
		return rpcClass;
	}

	public Object getInstance() {
		return instance;
	}
}
