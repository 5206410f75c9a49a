package com.bellemex.internal.rpc.messagetype.error;

/**
 * Without withId the error has a null id, as JSON-RPC wants when the request's id is unknown.
 */
public class RPCErrorBuilder {

	private ErrorDomain domain;
	private int code;
	/**
	 * Stays null unless withId is called.
	 */
	private Object identifier;
	private String message;

	public RPCErrorBuilder(ErrorDomain domain, int code) {
		this.domain = domain;
		this.code = code;
	}

	public RPCErrorBuilder withId(Object identifier) {
		this.identifier = identifier;
		return this;
	}

	public RPCErrorBuilder withMessage(String message) {
		this.message = message;
		return this;
	}

	/**
	 * Builds from the current fields, so the builder can be reused.
	 */
	public RPCError build() {
		return new RPCError(domain, code, identifier, message);
	}
}
