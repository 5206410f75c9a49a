/*
 * Holds one Java class together with the page's name for it, and three lookup tables keyed by page
 * name. Registration fills the tables and request handling reads them.
 */
package com.bellemex.internal.rpc.classrepresentation;

import java.util.HashMap;

/**
 * Binds a Java class to the name the page uses for it, with its methods and properties by their
 * page names.
 */
public class RPCClass {

	private Class<?> javaClass;
	private String jsName;
	/**
	 * Instance and static methods live in separate maps, so one page name can name both. A second
	 * add under the same name replaces the first.
	 */
	private HashMap<String, RPCClassMethod> instanceMethods = new HashMap<String, RPCClassMethod>();
	private HashMap<String, RPCClassMethod> staticMethods = new HashMap<String, RPCClassMethod>();
	private HashMap<String, RPCClassProperty> properties = new HashMap<String, RPCClassProperty>();

	public RPCClass(Class<?> javaClass, String jsName) {
		this.javaClass = javaClass;
		this.jsName = jsName;
	}

	public Class<?> getJavaClass() {
		return javaClass;
	}

	public String getJsName() {
		return jsName;
	}

	public void addInstanceMethod(RPCClassMethod method) {
		instanceMethods.put(method.getJsName(), method);
	}

	public void addStaticMethod(RPCClassMethod method) {
		staticMethods.put(method.getJsName(), method);
	}

	public void addProperty(RPCClassProperty property) {
		properties.put(property.getJsName(), property);
	}

	/**
	 * Each lookup returns null for an unknown name, and the controller turns that null into a
	 * method-not-found error.
	 */
	public RPCClassMethod getInstanceMethod(String jsName) {
		return instanceMethods.get(jsName);
	}

	public RPCClassMethod getStaticMethod(String jsName) {
		return staticMethods.get(jsName);
	}

	public RPCClassProperty getProperty(String jsName) {
		return properties.get(jsName);
	}
}
