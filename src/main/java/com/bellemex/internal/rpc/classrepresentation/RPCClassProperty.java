package com.bellemex.internal.rpc.classrepresentation;

/**
 * A property the page sets; the value is converted by type and passed to the public setter of
 * that name, whose one parameter has the type's Java class.
 */
public class RPCClassProperty {

	private String jsName;
	private RPCClassPropertyMode mode;
	/**
	 * Looked up with getMethod on every set, so the setter must be public and take exactly the
	 * type's Java class, e.g. Number rather than double.
	 */
	private String setterName;
	private RPCMethodParameterType type;

	public RPCClassProperty(String jsName, RPCClassPropertyMode mode, String setterName, RPCMethodParameterType type) {
		this.jsName = jsName;
		this.mode = mode;
		this.setterName = setterName;
		this.type = type;
	}

	public String getJsName() {
		return jsName;
	}

	public String getSetterName() {
		return setterName;
	}

	public RPCMethodParameterType getType() {
		return type;
	}
}
