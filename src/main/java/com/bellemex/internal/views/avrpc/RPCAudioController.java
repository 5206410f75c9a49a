/*
 * Exposes an audio player to a remote RPC layer. registerRpcClass publishes three methods and
 * three writable properties, and each maps to a Java method name on an instance of this class.
 * Each incoming call is logged and passed to the AvController made in the constructor. Player
 * events come back through onEvent and are relayed to the remote side. setSource hands initialize
 * the context that setRemoteObjectController stores, and that context is null until that call has
 * run.
 */
package com.bellemex.internal.views.avrpc;

import android.content.Context;
import android.util.Log;

import com.bellemex.AdSpace;
import com.bellemex.adspace.AdState;
import com.bellemex.internal.rpc.base.RPCProtocol;
import com.bellemex.internal.rpc.classrepresentation.RPCClass;
import com.bellemex.internal.rpc.classrepresentation.RPCClassMethod;
import com.bellemex.internal.rpc.classrepresentation.RPCClassProperty;
import com.bellemex.internal.rpc.classrepresentation.RPCClassPropertyMode;
import com.bellemex.internal.rpc.classrepresentation.RPCMethodParameterType;
import com.bellemex.internal.rpc.controller.RPCRemoteObjectController;

import java.util.Random;

public class RPCAudioController 
	implements RPCProtocol, AvController.InstanceEventCallback
{
	/**
	 * Shared with the video subclass, which drives the same controller for its extra methods.
	 */
	protected AvController controller;
	private AdSpace adSpace;
	protected AdState adState;
	private static final String TAG = "RPCAudioController";
	protected RPCRemoteObjectController remoteObjectController;
	/**
	 * A tag for log lines and for the listener lookup in the ad space. It is drawn at random, so
	 * two instances can get the same value.
	 */
	protected int mediaInstanceId;
	protected Context context;

	
	public RPCAudioController(){
		
		controller = new AvController(this);
		// nextInt(1000) returns 0 to 999, and the +1 shifts this to 1 to 1000. For example, a draw
		// of 0 gives id 1.
		mediaInstanceId = new Random().nextInt(1000)+1;
		Log.d(TAG, "New instance created: "+mediaInstanceId);
	}
	
	
	public void setRemoteObjectController(RPCRemoteObjectController remoteObjectController)
	{
		this.remoteObjectController = remoteObjectController;
		adSpace = remoteObjectController.getAdSpace();
		adState = adSpace.getProvidedAdState();
		// The ad space supplies the listener, with this object as callback and the instance id. It
		// then replaces the controller's listener through the protected hook that the subclass
		// also calls.
		setMediaEventListener(adSpace.getAvListenerInstance(this, mediaInstanceId));
		context = this.remoteObjectController.getWebView().getContext();
	}
	
    public void destruct()
    {
    	Log.e(TAG, "Method called: destruct() "+this.mediaInstanceId);
    	// The reference is cleared before the controller is torn down. Any event fired during or
    	// after controller.destruct then hits the null check in onEvent and is only logged.
    	remoteObjectController = null;
    	controller.destruct();
    }
    
    public static RPCClass registerRpcClass(){
    	// The second argument is the name the class is published under on the remote side.
    	RPCClass rpcClass = new RPCClass(RPCAudioController.class, "wisp.ai.Audio");
	    
    	//AudioProperties
    	RPCClassMethod playMethod = new RPCClassMethod("play", "play");
    	RPCClassMethod pauseMethod = new RPCClassMethod("pause", "pause");
    	RPCClassMethod stopMethod = new RPCClassMethod("stop", "stop");
	    // Each property names the setter run on write and the type given to the incoming value.
	    // NUMBER values reach setCurrentTime and setMediaVolume as Number.
	    RPCClassProperty src = new RPCClassProperty("src", RPCClassPropertyMode.READ_WRITE, "setSource", RPCMethodParameterType.STRING);
    	RPCClassProperty currentTime = new RPCClassProperty("currentTime", RPCClassPropertyMode.READ_WRITE, "setCurrentTime", RPCMethodParameterType.NUMBER);
    	RPCClassProperty volume = new RPCClassProperty("volume", RPCClassPropertyMode.READ_WRITE, "setMediaVolume", RPCMethodParameterType.NUMBER);

    	//Add methods
    	rpcClass.addInstanceMethod(playMethod);
    	rpcClass.addInstanceMethod(pauseMethod);
    	rpcClass.addInstanceMethod(stopMethod);
    	//Add properties
    	rpcClass.addProperty(src);
    	rpcClass.addProperty(currentTime);
    	rpcClass.addProperty(volume);
    	return rpcClass;
    }

    public void play(){
		 Log.d(TAG, "Method called: play() "+this.mediaInstanceId);
	     controller.play();
    }
    
    /**
     * Forwards only to the controller and leaves adState unchanged, unlike onPause and onResume.
     */
    public void adSpaceResumed() {
   	 Log.d(TAG, "Method called: adSpaceResumed() "+this.mediaInstanceId);
        controller.adSpaceResumed();
	}
    
    public void adSpacePaused() {
   	 Log.e(TAG, "Method called: adSpacePaused() "+this.mediaInstanceId);
        controller.adSpacePaused();
	}
    
    public void pause(){
		 Log.d(TAG, "Method called: pause() "+this.mediaInstanceId);
        controller.pause();    	
    }
    
    public void stop(){
		 Log.d(TAG, "Method called: stop() "+this.mediaInstanceId);
    	 controller.stop();
    }
    
    public void setCurrentTime(Number currentTime){
		 Log.d(TAG, "Method called: setCurrentTime() "+this.mediaInstanceId);
    	 // floatValue takes any Number subtype. For example, an Integer 3 becomes 3.0f.
    	 controller.setCurrentTime(currentTime.floatValue());
    }
    
    public void setMediaVolume(Number volume){
		 Log.d(TAG, "Method called: setMediaVolume() "+this.mediaInstanceId);
    	 controller.setMediaVolume(volume.floatValue());
    }
    
    public void setSource(String src){
		  Log.d(TAG, "Method called: setSource(), src:"+src+" "+this.mediaInstanceId);
		  controller.setSource(src);
		  // Audio always initializes with no parent layout and -1 for both sizes. The video
		  // subclass may pass a real layout and the ad space size instead.
		  controller.initialize(context, null, -1, -1);
    }
    
	public void onEvent(String eventName, Object value) {
		Log.d(TAG, "Sending event: " + eventName + ", Value: "+value+", Id: "+mediaInstanceId);
		// Events are sent only while a remote controller is attached. Events that arrive before
		// setRemoteObjectController or after destruct are logged and dropped.
		if (remoteObjectController != null)
			remoteObjectController.sendInstanceEvent(this,eventName, value);
	}
	
	protected void setMediaEventListener(AvPlayerStateHandler avPlayerStateHandler){
		controller.setAvListener(avPlayerStateHandler);
    }
	
	/**
	 * Pausing also pauses the controller, but onResume only records the state.
	 * RPCVideoController.setSource reads adState to choose how to initialize.
	 */
	public void onPause(){
		controller.onPause();
		adState = AdState.PAUSED;
	}
	

	public void onResume(){
		adState = AdState.RESUMED;
	}
	
}
