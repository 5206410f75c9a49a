/*
 * Exposes calendar creation to web callers as two static RPC methods: addEvent takes a map and
 * addEventFromICS takes a URL. Each incoming request gets its own instance from getRPCCalendar,
 * which holds that request and the controller used to answer it. addEvent saves on the calling
 * thread, while addEventFromICS saves in an AsyncTask and replies in onPostExecute. A failure is
 * parked in wsCalendarException and turned into an ANDROID-domain error reply. After the reply the
 * instance calls destruct, so it serves one request.
 */
package com.bellemex.internal.calendar;

import android.content.Context;
import android.os.AsyncTask;

import com.bellemex.internal.calendar.WSCalendarException.ErrorCode;
import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.managers.HttpManager;
import com.bellemex.internal.rpc.base.RPCProtocol;
import com.bellemex.internal.rpc.classrepresentation.CallBlock;
import com.bellemex.internal.rpc.classrepresentation.RPCClass;
import com.bellemex.internal.rpc.classrepresentation.RPCClassInstance;
import com.bellemex.internal.rpc.classrepresentation.RPCClassMethod;
import com.bellemex.internal.rpc.classrepresentation.RPCMethodParameterType;
import com.bellemex.internal.rpc.controller.RPCRemoteObjectController;
import com.bellemex.internal.rpc.messagetype.RPCRequest;
import com.bellemex.internal.rpc.messagetype.RPCResponse;
import com.bellemex.internal.rpc.messagetype.error.ErrorDomain;
import com.bellemex.internal.rpc.messagetype.error.RPCError;
import com.bellemex.internal.rpc.messagetype.error.RPCErrorBuilder;

import java.util.HashMap;

import org.json.JSONException;

public class RPCCalendar implements RPCProtocol {
	
	private Context context;
	private RPCRequest request;
	RPCRemoteObjectController remoteObjectController;
	/**
	 * Written by doInBackground or addEvent and read when the reply is chosen;
	 * sendRPCCalendarError clears it after use.
	 */
	private WSCalendarException wsCalendarException;
	
	@Override
	public void setRemoteObjectController(RPCRemoteObjectController remoteObjectController) {

		this.remoteObjectController = remoteObjectController;
		// The context comes from the controller's WebView; the permission check and ModernCalendar
		// both need it.
		context = this.remoteObjectController.getWebView().getContext();
		
	}
	
	
	@Override
	public void destruct() {
		context = null;
		remoteObjectController = null;
		request = null;
	}
	
	/**
	 * doInBackground runs off the main thread and only records a failure; the reply and destruct
	 * happen in onPostExecute, which AsyncTask runs on the main thread afterwards.
	 */
	private class ICSCalendarCreateTask extends AsyncTask<Object, Void, Void> {
		
		WSCalendar wsCalendar;
		
		public ICSCalendarCreateTask(WSCalendar wsCalendar) {
			  this.wsCalendar = wsCalendar;
		}
		
		@Override
		protected Void doInBackground(Object... params) {

			try {
				wsCalendar.createCalendar(params[0]);
			} catch (WSCalendarException e) {
				RPCCalendar.this.wsCalendarException = e;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
		
				if(isErrorOccured()) {
					 sendRPCCalendarError();
				} else {
					sendRPCCalendarResponse();
				}
			
			// Destructing only after the reply matters because both send methods read request and
			// remoteObjectController, which destruct sets to null.
			RPCCalendar.this.destruct();
			
		}

	}
	
	/**
	 * Runs synchronously on the calling thread. Without calendar permission the reply is an
	 * ANDROID error.
	 */
	public void addEvent(HashMap JSONCalendarEvent) {

		if (CapabilityManager.isCalendarCapabilityPermitted(context)) {

			WSCalendar wsCalendar;
			BaseCalendar adCalendar;
			
			
		
			wsCalendar = new JSONCalendar();
			adCalendar = new ModernCalendar(context);
			wsCalendar.setCalendar(adCalendar);
			
			try {
				wsCalendar.createCalendar(JSONCalendarEvent);
				// Reached only if createCalendar returned without throwing, meaning the event and
				// any reminder were stored.
				sendRPCCalendarResponse();
			}catch(WSCalendarException e ) {
				wsCalendarException = e;
				sendRPCCalendarError();
			}
			
		} else {
			sendRPCCalendarPermissionError();
		}
		
		// Runs on every path, after the reply has been sent.
		destruct();
		
	}
	

	/**
	 * The background task destructs the instance when done; without permission the reply is an
	 * ANDROID error, sent at once.
	 */
	public void addEventFromICS(String url) {

		if (CapabilityManager.isCalendarCapabilityPermitted(context)) {

			WSCalendar wsCalendar;
			BaseCalendar adCalendar;
			wsCalendar= new ICSCalendar
			(new HttpManager(), new DeviceInfo(context).getDeviceUserAgent());
					
			adCalendar = new ModernCalendar(context);
					
			wsCalendar.setCalendar(adCalendar);
			// The URL becomes params[0] in doInBackground; this method returns before the event is
			// saved.
			new ICSCalendarCreateTask(wsCalendar).execute(url);
		} else {
			sendRPCCalendarPermissionError();
			// Destruct happens here only on the permission path; otherwise the background task
			// does it.
			destruct();
		}

	}
	
	private void sendRPCCalendarPermissionError() {
		remoteObjectController.respondToRequest(new RPCErrorBuilder(ErrorDomain.ANDROID, 0).withId(request.getIdentifier())
				.withMessage("No calendar permission").build());
	}

	private void sendRPCCalendarError() {
		RPCError rpcError = new RPCErrorBuilder(ErrorDomain.ANDROID, 0).withId(request.getIdentifier())
																 .withMessage(wsCalendarException.getErrorMessage())
																 .build();
		remoteObjectController.respondToRequest(rpcError);
		wsCalendarException = null;

	}

	
	private void sendRPCCalendarResponse() { 
		
		try {
			  RPCResponse response = request.createResponse();
 				  response.setResult("Calendar event was successfully saved");
				  remoteObjectController.respondToRequest(response);
		} catch (JSONException e) {
			
		}

	}
	
	private boolean isErrorOccured() {
		// An exception that still carries the default OK code counts as no error.
		return wsCalendarException != null && wsCalendarException.getErrorCode() != ErrorCode.OK;
	}

	
	/**
	 * Sets the fields directly, so the request is attached along with the controller and context.
	 */
	private static RPCCalendar getRPCCalendar(
			RPCRemoteObjectController remoteObjectController, RPCRequest request) {
		RPCCalendar rpcCalendar = new RPCCalendar();
		 rpcCalendar.request = request;
		 rpcCalendar.remoteObjectController = remoteObjectController;
		 rpcCalendar.context = remoteObjectController.getWebView().getContext();
		 return rpcCalendar;
		 
	}

	public static RPCClass registerRpcClass() {
		RPCClass classModel = new RPCClass(RPCCalendar.class, "wisp.ai.calendar");
		RPCClassMethod addFromICS = new RPCClassMethod("addEventFromICS", "addEventFromICS",
				RPCMethodParameterType.STRING);
		RPCClassMethod addEvent = new RPCClassMethod("addEvent", "addEvent",
				RPCMethodParameterType.HASHMAP);

		// Registered as static methods, so the class instance passed to perform is unused and each
		// call builds a fresh RPCCalendar.
		addFromICS.setCallBlock(new CallBlock() {

			@Override
			public void perform(
					RPCRemoteObjectController remoteObjectController,
					RPCClassInstance classInstance,
					RPCClassMethod rpcClassMethod, RPCRequest request) {
			
				RPCCalendar rpcCalendar = getRPCCalendar(remoteObjectController, request);
				// The first parameter is cast to String, matching the STRING type registered for
				// this method.
				rpcCalendar.addEventFromICS((String)request.getParams()[0]);
				
			}

		});
		
		
		addEvent.setCallBlock(new CallBlock() {

			@Override
			public void perform(
					RPCRemoteObjectController remoteObjectController,
					RPCClassInstance classInstance,
					RPCClassMethod rpcClassMethod, RPCRequest request) {

				RPCCalendar rpcCalendar = getRPCCalendar(remoteObjectController, request);
				rpcCalendar.addEvent((HashMap) request.getParams()[0]);
				
			}

		});

		classModel.addStaticMethod(addFromICS);
		classModel.addStaticMethod(addEvent);

		return classModel;
	}


}
