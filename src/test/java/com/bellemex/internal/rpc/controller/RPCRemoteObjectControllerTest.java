/*
 * Exercises the JSON-RPC controller that serves the page's remote object calls, using a web view
 * whose injectJavaScript only records each script. Every test message goes in through
 * receiveMessage. The main looper is then drained, and the last recorded script, a
 * wisp.rpc.receive call with one JSON argument, is unwrapped as the reply. The controller's
 * callback ignores everything, so replies are the only output checked. Error codes follow JSON-RPC
 * 2.0: -32700 parse error, -32600 invalid request, -32601 method not found, -32602 invalid params.
 */
package com.bellemex.internal.rpc.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.rpc.base.RPCTestObject;
import com.bellemex.internal.rpc.messagetype.RPCNotification;
import com.bellemex.internal.rpc.messagetype.RPCRequest;
import com.bellemex.internal.rpc.messagetype.error.RPCError;
import com.bellemex.internal.views.WSWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RPCRemoteObjectControllerTest {

	/**
	 * Holds the scripts the controller sent to the page, in order; send clears it so each reply is
	 * read on its own.
	 */
	private final List<String> injected = new ArrayList<String>();
	private RPCRemoteObjectController controller;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		WSWebView webView = new WSWebView(app, new DeviceInfo(app)) {
			@Override
			public void injectJavaScript(String js) {
				injected.add(js);
			}
		};
		controller = new RPCRemoteObjectController(null, webView, new RPCControllerCallback() {
			@Override
			public void rpcControllerReceivedRequest(RPCRequest request) {
			}

			@Override
			public void rpcControllerReceivedNotification(RPCNotification notification) {
			}

			@Override
			public void rpcControllerReceivedError(RPCError error) {
			}
		});
		// Registers the test class that messages construct and call under the name wisp.ai.Test.
		controller.registerClass(RPCTestObject.registerRpcClass());
	}

	/** Hands one message to the controller as the page would and returns what it sent back last. */
	private JSONObject send(String message) throws Exception {
		injected.clear();
		controller.receiveMessage(message);
		// Any reply posted to the main thread is written only once the looper is drained, so
		// draining must come before reading.
		shadowOf(Looper.getMainLooper()).idle();
		String js = injected.get(injected.size() - 1);
		assertTrue(js, js.startsWith("wisp.rpc.receive(") && js.endsWith(");"));
		// Cuts off the wrapper: the prefix length from the front and the two characters ");" from
		// the end.
		return new JSONObject(js.substring("wisp.rpc.receive(".length(), js.length() - 2));
	}

	private int construct() throws Exception {
		// Construct answers with the new object's numeric id, which later messages give as their
		// first parameter.
		return send("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"construct\",\"params\":[\"wisp.ai.Test\"]}").getInt("result");
	}

	private void assertError(int code, Object id, JSONObject reply) throws Exception {
		assertEquals(code, reply.getJSONObject("error").getInt("code"));
		assertEquals(id, reply.get("id"));
	}

	@Test
	public void constructSetCallAndDestroy() throws Exception {
		int id = construct();

		JSONObject set = send("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"set\",\"params\":[" + id + ",\"message\",\"hi\"]}");
		assertEquals(2, set.getInt("id"));
		assertTrue(set.isNull("result"));
		// A set sends two scripts. The first is an event naming the object, property and value;
		// the second is the reply that send returned as the last one.
		JSONObject event = new JSONObject(injected.get(0).substring("wisp.rpc.receive(".length(), injected.get(0).length() - 2));
		assertEquals("event", event.getString("method"));
		assertEquals("[" + id + ",\"message\",\"hi\"]", event.getJSONArray("params").toString());

		JSONObject call = send("{\"jsonrpc\":\"2.0\",\"id\":\"c\",\"method\":\"call\",\"params\":[" + id + ",\"getMessage\"]}");
		assertEquals("c", call.getString("id"));
		assertEquals("hi", call.getString("result"));

		assertTrue(send("{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"destroy\",\"params\":[" + id + "]}").isNull("result"));
		// After destroy the id no longer names an object, so the call is refused as invalid params
		// rather than method not found.
		assertError(-32602, 5, send("{\"jsonrpc\":\"2.0\",\"id\":5,\"method\":\"call\",\"params\":[" + id + ",\"getMessage\"]}"));
	}

	@Test
	public void staticCallIsAnsweredByItsCallBlock() throws Exception {
		JSONObject reply = send("{\"jsonrpc\":\"2.0\",\"id\":9,\"method\":\"callStatic\",\"params\":[\"wisp.ai.Test\",\"echo\",\"ping\"]}");
		assertEquals(9, reply.getInt("id"));
		assertEquals("ping", reply.getString("result"));
	}

	@Test
	public void unknownClassAndMethodAreMethodNotFound() throws Exception {
		assertError(-32601, 1, send("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"construct\",\"params\":[\"wisp.ai.Nothing\"]}"));
		int id = construct();
		assertError(-32601, 2, send("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"call\",\"params\":[" + id + ",\"fly\"]}"));
		assertError(-32601, 3, send("{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"launch\",\"params\":[]}"));
	}

	@Test
	public void badParamsAreInvalidParams() throws Exception {
		int id = construct();
		assertError(-32602, 2, send("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"set\",\"params\":[" + id + ",\"message\",5]}"));
		assertError(-32602, 3, send("{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"callStatic\",\"params\":[\"wisp.ai.Test\",\"echo\"]}"));
	}

	@Test
	public void malformedMessagesAreParseErrorOrInvalidRequest() throws Exception {
		// A message cut off mid-object cannot be parsed, so its error carries a JSON null id. A
		// message without the jsonrpc member is an invalid request.
		assertError(-32700, JSONObject.NULL, send("{\"jsonrpc\":\"2.0\",\"id\":1,"));
		assertError(-32600, 2, send("{\"id\":2,\"method\":\"construct\",\"params\":[\"wisp.ai.Test\"]}"));
	}
}
