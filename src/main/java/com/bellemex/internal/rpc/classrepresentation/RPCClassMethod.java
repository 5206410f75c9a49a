package com.bellemex.internal.rpc.classrepresentation;

/**
 * A method the page calls. Without a CallBlock the public Java method of javaName, with the
 * parameter types' Java classes, is invoked and its return value is the answer.
 */
public class RPCClassMethod {

	private String jsName;
	private String javaName;
	/**
	 * One entry per argument, in order. The page must send exactly this many, and their Java
	 * classes pick the overload in getMethod.
	 */
	private RPCMethodParameterType[] parameterTypes;
	private CallBlock callBlock;

	public RPCClassMethod(String jsName, String javaName, RPCMethodParameterType... parameterTypes) {
		this.jsName = jsName;
		this.javaName = javaName;
		this.parameterTypes = parameterTypes;
	}

	public String getJsName() {
		return jsName;
	}

	public String getJavaName() {
		return javaName;
	}

	public RPCMethodParameterType[] getParameterTypes() {
		return parameterTypes;
	}

	public CallBlock getCallBlock() {
		return callBlock;
	}

	/**
	 * With a block set, javaName is never looked up.
	 */
	public void setCallBlock(CallBlock callBlock) {
		this.callBlock = callBlock;
	}
}
