/*
 * Turns each JSON-RPC text from the page into an action on Java objects and sends the answer back
 * as injected script. receiveMessage moves the text to the main thread. handleMessage parses and
 * checks it, hands each request to dispatch, and maps the exceptions dispatch throws to JSON-RPC
 * error codes through fail. dispatch keeps the objects the page constructed in an id-keyed table.
 * call converts arguments by each method's parameter types, then either invokes the Java method by
 * reflection or hands off to a CallBlock. A class must be registered under its page name before
 * the page can refer to it.
 */
package com.bellemex.internal.rpc.controller;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bellemex.AdSpace;
import com.bellemex.internal.rpc.base.RPCProtocol;
import com.bellemex.internal.rpc.classrepresentation.RPCClass;
import com.bellemex.internal.rpc.classrepresentation.RPCClassInstance;
import com.bellemex.internal.rpc.classrepresentation.RPCClassMethod;
import com.bellemex.internal.rpc.classrepresentation.RPCClassProperty;
import com.bellemex.internal.rpc.classrepresentation.RPCMethodParameterType;
import com.bellemex.internal.rpc.messagetype.RPCNotification;
import com.bellemex.internal.rpc.messagetype.RPCRequest;
import com.bellemex.internal.rpc.messagetype.RPCResponse;
import com.bellemex.internal.rpc.messagetype.error.ErrorDomain;
import com.bellemex.internal.rpc.messagetype.error.RPCError;
import com.bellemex.internal.rpc.messagetype.error.RPCErrorBuilder;
import com.bellemex.internal.views.WSWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Serves the page's JSON-RPC 2.0 requests against the registered classes, on the main thread:
 * construct [class], set [id, property, value], call [id, method, args...],
 * callStatic [class, method, args...] and destroy [id]. Answers and instance events go back
 * through wisp.rpc.receive(message) in the page.
 */
public class RPCRemoteObjectController {

	private static final String TAG = "RPCRemoteObjectController";
	private static final String RECEIVER = "wisp.rpc.receive";

	/**
	 * Standard JSON-RPC 2.0 error codes; handleMessage picks one by the type of exception that
	 * dispatch throws.
	 */
	private static final int PARSE_ERROR = -32700;
	private static final int INVALID_REQUEST = -32600;
	private static final int METHOD_NOT_FOUND = -32601;
	private static final int INVALID_PARAMS = -32602;
	private static final int INTERNAL_ERROR = -32603;

	private AdSpace adSpace;
	private WSWebView webView;
	private RPCControllerCallback callback;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * instances holds only objects made by construct and not yet destroyed. It changes only inside
	 * dispatch, which runs on the main thread.
	 */
	private HashMap<String, RPCClass> classes = new HashMap<String, RPCClass>();
	private HashMap<Integer, RPCClassInstance> instances = new HashMap<Integer, RPCClassInstance>();
	/**
	 * Ids start at 1 and only grow, so a destroyed object's id is not handed out again.
	 */
	private int lastInstanceId = 0;

	public RPCRemoteObjectController(AdSpace adSpace, WSWebView webView, RPCControllerCallback callback) {
		this.adSpace = adSpace;
		this.webView = webView;
		this.callback = callback;
	}

	public void registerClass(RPCClass rpcClass) {
		classes.put(rpcClass.getJsName(), rpcClass);
	}

	public AdSpace getAdSpace() {
		return adSpace;
	}

	public WSWebView getWebView() {
		return webView;
	}

	/**
	 * Called from any thread (the JavaBridge thread for the page); the message is handled on the
	 * main thread.
	 */
	public void receiveMessage(final String message) {
		// Posting puts every message on the one main looper, so dispatch never runs alongside
		// itself.
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				handleMessage(message);
			}
		});
	}

	public void respondToRequest(RPCResponse response) {
		send(response.toJSON());
	}

	public void respondToRequest(RPCError error) {
		try {
			send(error.toJSON());
		} catch (JSONException e) {
			Log.e(TAG, "Error not sent", e);
		}
	}

	/**
	 * Sends notification "event" [instance id, event, value]. Objects that are no longer (or never
	 * were) constructed by the page send nothing.
	 */
	public void sendInstanceEvent(Object instance, String event, Object value) {
		// Matches by identity, not equals, and uses the first entry that holds this object.
		for (RPCClassInstance classInstance : instances.values()) {
			if (classInstance.getInstance() == instance) {
				try {
					send(new RPCNotification("event", new Object[] { classInstance.getId(), event, value }).toJSON());
				} catch (JSONException e) {
					Log.e(TAG, "Event not sent: " + event, e);
				}
				return;
			}
		}
	}

	private void send(JSONObject message) {
		// For example, an answer object {"jsonrpc":"2.0","id":1,"result":null} runs in the page as
		// wisp.rpc.receive({"jsonrpc":"2.0","id":1,"result":null});.
		webView.injectJavaScript(RECEIVER + "(" + message.toString() + ");");
	}

	private void handleMessage(String message) {
		JSONObject json;
		try {
			json = new JSONObject(message);
		} catch (JSONException e) {
			// No id can be read from text that does not parse, so this error goes out with a null
			// id.
			fail(null, PARSE_ERROR, "Parse error");
			return;
		}
		Object id = json.opt("id");
		Object method = json.opt("method");
		// The id is read first, so an invalid request that has an id is still answered under it.
		if (!"2.0".equals(json.opt("jsonrpc")) || !(method instanceof String)) {
			fail(id, INVALID_REQUEST, "Invalid Request");
			return;
		}
		// A missing params member, or one that is not an array, gives an empty params array.
		JSONArray array = json.optJSONArray("params");
		Object[] params = new Object[array == null ? 0 : array.length()];
		for (int i = 0; i < params.length; i++) {
			params[i] = array.opt(i);
		}
		// With no id member the message is a notification: the callback sees it, and it is neither
		// dispatched nor answered.
		if (id == null) {
			callback.rpcControllerReceivedNotification(new RPCNotification((String) method, params));
			return;
		}
		RPCRequest request = new RPCRequest(id, (String) method, params);
		// The callback hears of the request before it runs.
		callback.rpcControllerReceivedRequest(request);
		try {
			dispatch(request);
		} catch (NoSuchMethodException e) {
			fail(id, METHOD_NOT_FOUND, e.getMessage());
		} catch (IllegalArgumentException e) {
			fail(id, INVALID_PARAMS, e.getMessage());
		} catch (InvocationTargetException e) {
			fail(id, INTERNAL_ERROR, String.valueOf(e.getCause()));
		} catch (Exception e) {
			fail(id, INTERNAL_ERROR, e.toString());
		}
	}

	/**
	 * NoSuchMethodException means an unknown operation, class, method or property;
	 * IllegalArgumentException means missing or mistyped params or an unknown instance.
	 */
	private void dispatch(RPCRequest request) throws Exception {
		String method = request.getMethod();
		Object[] params = request.getParams();
		if ("construct".equals(method)) {
			RPCClass rpcClass = findClass(params);
			// The class needs a public no-argument constructor.
			Object object = rpcClass.getJavaClass().getConstructor().newInstance();
			if (object instanceof RPCProtocol) {
				((RPCProtocol) object).setRemoteObjectController(this);
			}
			// The first construct answers 1 and the next answers 2.
			int id = ++lastInstanceId;
			instances.put(id, new RPCClassInstance(id, rpcClass, object));
			respond(request, id);
		} else if ("set".equals(method)) {
			RPCClassInstance instance = findInstance(params);
			String name = stringParam(params, 1);
			// The property is looked up before the param count is checked, so an unknown name is
			// reported ahead of a wrong count.
			RPCClassProperty property = instance.getRpcClass().getProperty(name);
			if (property == null) {
				throw new NoSuchMethodException("Unknown property " + name);
			}
			if (params.length != 3) {
				throw new IllegalArgumentException("set takes [id, property, value]");
			}
			RPCMethodParameterType type = property.getType();
			// The setter is found by name and the type's exact Java class. For example, a NUMBER
			// property needs a setter that takes Number, not int.
			instance.getRpcClass().getJavaClass().getMethod(property.getSetterName(), type.getJavaClass())
					.invoke(instance.getInstance(), type.fromJSON(params[2]));
			respond(request, null);
		} else if ("call".equals(method)) {
			RPCClassInstance instance = findInstance(params);
			// params[0] is the instance id and params[1] is the method's page name.
			call(instance.getRpcClass(), instance, instance.getRpcClass().getInstanceMethod(stringParam(params, 1)), request);
		} else if ("callStatic".equals(method)) {
			RPCClass rpcClass = findClass(params);
			call(rpcClass, null, rpcClass.getStaticMethod(stringParam(params, 1)), request);
		} else if ("destroy".equals(method)) {
			RPCClassInstance instance = findInstance(params);
			// The object is removed before destruct runs, so sendInstanceEvent for it sends
			// nothing from then on.
			instances.remove(instance.getId());
			if (instance.getInstance() instanceof RPCProtocol) {
				((RPCProtocol) instance.getInstance()).destruct();
			}
			respond(request, null);
		} else {
			throw new NoSuchMethodException("Unknown method " + method);
		}
	}

	/**
	 * params[2...] are the arguments. A method with a CallBlock gets a request holding only the
	 * converted arguments and answers it itself; otherwise the Java method's return value is the
	 * answer.
	 */
	private void call(RPCClass rpcClass, RPCClassInstance instance, RPCClassMethod method, RPCRequest request)
			throws Exception {
		Object[] params = request.getParams();
		if (method == null) {
			// params[1] is a string here, since stringParam checked it before the lookup.
			throw new NoSuchMethodException("Unknown method " + rpcClass.getJsName() + "." + params[1]);
		}
		RPCMethodParameterType[] types = method.getParameterTypes();
		// For example, a method with two types needs four params: [target, name, a, b].
		if (params.length != types.length + 2) {
			throw new IllegalArgumentException(method.getJsName() + " takes " + types.length + " arguments");
		}
		Object[] args = new Object[types.length];
		Class<?>[] argClasses = new Class<?>[types.length];
		for (int i = 0; i < types.length; i++) {
			// fromJSON throws IllegalArgumentException for a mistyped argument, which is reported
			// as invalid params.
			args[i] = types[i].fromJSON(params[i + 2]);
			argClasses[i] = types[i].getJavaClass();
		}
		if (method.getCallBlock() != null) {
			// The new request keeps the original id, so whatever the block answers matches the
			// page's pending call.
			method.getCallBlock().perform(this, instance, method,
					new RPCRequest(request.getIdentifier(), method.getJsName(), args));
			return;
		}
		Object result = rpcClass.getJavaClass().getMethod(method.getJavaName(), argClasses)
				.invoke(instance == null ? null : instance.getInstance(), args);
		respond(request, result);
	}

	private RPCClass findClass(Object[] params) throws NoSuchMethodException {
		String name = stringParam(params, 0);
		RPCClass rpcClass = classes.get(name);
		if (rpcClass == null) {
			throw new NoSuchMethodException("Unknown class " + name);
		}
		return rpcClass;
	}

	private RPCClassInstance findInstance(Object[] params) {
		// Any JSON number is accepted and cut to an int, so 1.5 finds instance 1.
		RPCClassInstance instance = params.length > 0 && params[0] instanceof Number
				? instances.get(((Number) params[0]).intValue()) : null;
		if (instance == null) {
			throw new IllegalArgumentException("Unknown instance " + (params.length > 0 ? params[0] : null));
		}
		return instance;
	}

	private String stringParam(Object[] params, int index) {
		if (params.length <= index || !(params[index] instanceof String)) {
			throw new IllegalArgumentException("params[" + index + "] must be a name");
		}
		return (String) params[index];
	}

	/**
	 * A null result is sent as JSON null.
	 */
	private void respond(RPCRequest request, Object result) throws JSONException {
		RPCResponse response = request.createResponse();
		response.setResult(result);
		respondToRequest(response);
	}

	private void fail(Object id, int code, String message) {
		// Every error made here is RPC-domain, and the callback hears of it before it is sent.
		RPCError error = new RPCErrorBuilder(ErrorDomain.RPC, code).withId(id).withMessage(message).build();
		callback.rpcControllerReceivedError(error);
		respondToRequest(error);
	}
}
