/*
 * Extends the audio bridge into a video player, published under its own remote name. It adds
 * close, controls visibility, close and fullscreen buttons, a provider icon, a closable delay and
 * a title. Most setters just log and forward to the inherited AvController. setSource checks
 * adState: if RESUMED or UNDEFINED, the player is initialized inside the WebView's parent layout
 * at the ad space size, otherwise detached with -1 sizes.
 */
package com.bellemex.internal.views.avrpc;

import android.util.Log;
import android.widget.RelativeLayout;

import com.bellemex.AdSpace;
import com.bellemex.adspace.AdState;
import com.bellemex.internal.rpc.classrepresentation.RPCClass;
import com.bellemex.internal.rpc.classrepresentation.RPCClassMethod;
import com.bellemex.internal.rpc.classrepresentation.RPCClassProperty;
import com.bellemex.internal.rpc.classrepresentation.RPCClassPropertyMode;
import com.bellemex.internal.rpc.classrepresentation.RPCMethodParameterType;
import com.bellemex.internal.rpc.controller.RPCRemoteObjectController;

public class RPCVideoController extends RPCAudioController
{	
	private static final String TAG = "RPCVideoController";
	/**
	 * This field hides the parent's private adSpace. setSource reads this copy, so it has to be
	 * filled here.
	 */
	private AdSpace adSpace;
	
	/**
	 * Repeats the parent's wiring because the parent's adSpace field is private. Without this
	 * override the local adSpace would stay null, and setSource would throw when it reads the ad
	 * space size.
	 */
	@Override
	public void setRemoteObjectController(RPCRemoteObjectController remoteObjectController)
	{
		this.remoteObjectController = remoteObjectController;
		adSpace = remoteObjectController.getAdSpace();
		adState = adSpace.getProvidedAdState();
		// mediaInstanceId was already drawn by the inherited constructor before this runs.
		setMediaEventListener(adSpace.getAvListenerInstance(this, this.mediaInstanceId));
		context = this.remoteObjectController.getWebView().getContext();
	}
	
	
    public static RPCClass registerRpcClass(){
    	RPCClass rpcClass = new RPCClass(RPCVideoController.class, "wisp.ai.Video");
	    
    	//Methods
    	RPCClassMethod playMethod = new RPCClassMethod("play", "play");
    	RPCClassMethod pauseMethod = new RPCClassMethod("pause", "pause");
    	RPCClassMethod stopMethod = new RPCClassMethod("stop", "stop");
	    // Built with the other methods but added to the class only after all properties.
	    RPCClassMethod closeMethod = new RPCClassMethod("close", "close");

	    //Properties
	    RPCClassProperty src = new RPCClassProperty("src", RPCClassPropertyMode.READ_WRITE, "setSource", RPCMethodParameterType.STRING);
    	RPCClassProperty currentTime = new RPCClassProperty("currentTime", RPCClassPropertyMode.READ_WRITE, "setCurrentTime", RPCMethodParameterType.NUMBER);
	    // The remote property name and the Java setter differ here: "controls" runs
	    // controlsVisibility, and "iconPath" below runs setProvicerIcon. Each setter string must
	    // match a method declared in this class exactly.
	    RPCClassProperty controlsVisibility = new RPCClassProperty("controls", RPCClassPropertyMode.READ_WRITE, "controlsVisibility", RPCMethodParameterType.BOOLEAN);
    	RPCClassProperty closeButton = new RPCClassProperty("closeButton", RPCClassPropertyMode.READ_WRITE, "showCloseButton", RPCMethodParameterType.BOOLEAN);
    	RPCClassProperty fullscreen = new RPCClassProperty("fullscreen", RPCClassPropertyMode.READ_WRITE, "setFullscreen", RPCMethodParameterType.BOOLEAN);
    	RPCClassProperty fullscreenButton = new RPCClassProperty("fullscreenButton", RPCClassPropertyMode.READ_WRITE, "showFullscreenButton", RPCMethodParameterType.BOOLEAN);
    	RPCClassProperty iconPath = new RPCClassProperty("iconPath", RPCClassPropertyMode.READ_WRITE, "setProvicerIcon", RPCMethodParameterType.STRING);
    	RPCClassProperty closableDelay = new RPCClassProperty("closableDelay", RPCClassPropertyMode.READ_WRITE, "setClosableDelay", RPCMethodParameterType.NUMBER);
    	RPCClassProperty volume = new RPCClassProperty("volume", RPCClassPropertyMode.READ_WRITE, "setMediaVolume", RPCMethodParameterType.NUMBER);
    	RPCClassProperty title = new RPCClassProperty("title", RPCClassPropertyMode.READ_WRITE, "setTitle", RPCMethodParameterType.STRING);

    	//Add methods
    	rpcClass.addInstanceMethod(playMethod);
    	rpcClass.addInstanceMethod(pauseMethod);
    	rpcClass.addInstanceMethod(stopMethod);
    	//Add properties
    	rpcClass.addProperty(src);
    	rpcClass.addProperty(currentTime);
    	rpcClass.addProperty(controlsVisibility);
    	rpcClass.addProperty(closeButton);
    	rpcClass.addProperty(fullscreen);
    	rpcClass.addProperty(fullscreenButton);
    	rpcClass.addProperty(iconPath);
    	rpcClass.addProperty(closableDelay);
    	rpcClass.addProperty(volume);
    	rpcClass.addProperty(title);
 
    	//Add remaining methods
    	rpcClass.addInstanceMethod(closeMethod);
    	return rpcClass;
    }

    
    /**
     * Same as the inherited play except for the log tag.
     */
    public void play(){
 		 Log.d(TAG, "Method called: play() "+this.mediaInstanceId);
          	controller.play();
    }
   
    public void close(){
 		 Log.d(TAG, "Method called: close() "+this.mediaInstanceId);
    	controller.close();	
    }
    
    public void controlsVisibility(Boolean show){
		 Log.d(TAG, "Method called: controlsVisibility(), value: "+show+", id: "+this.mediaInstanceId);
    	controller.controlsVisibility(show);
    }
    
    public void showCloseButton(Boolean show){
		 Log.d(TAG, "Method called: showCloseButton() "+this.mediaInstanceId);
     	controller.showCloseButton(show);
    }
    
    public void setFullscreen(Boolean fullscreen){
		 Log.d(TAG, "Method called: setFullscreen(), value: "+fullscreen+", id: "+this.mediaInstanceId);
     	controller.setFullscreen(fullscreen);
    }
    
    public void showFullscreenButton(Boolean show){
		 Log.d(TAG, "Method called: showFullscreenButton() "+this.mediaInstanceId);
     	controller.showFullscreenButton(show);
    }
    
    public void setProvicerIcon(String src){
		 Log.d(TAG, "Method called: setProvicerIcon() "+this.mediaInstanceId);
     	controller.setProvicerIcon(src);
    }
    
    public void setClosableDelay(Number delay){
		 Log.d(TAG, "Method called: setClosableDelay() "+this.mediaInstanceId);
     	// intValue drops the fraction. For example, 2.9 becomes 2 and -0.5 becomes 0.
     	controller.setClosableDelay(delay.intValue());
    }
    
    public void setSource(String src){
		 Log.d(TAG, "Method called: setSource(), src:"+src+" "+this.mediaInstanceId);
		 controller.setSource(src);
		 // UNDEFINED is treated like RESUMED. So a source set before any pause or resume is
		 // attached to the layout at once.
		 if ((adState ==  AdState.RESUMED) || (adState == AdState.UNDEFINED)){
		 // The WebView's parent is cast to RelativeLayout, and any other parent type throws
		 // ClassCastException. The ad space height is passed before its width.
		 controller.initialize(context, (RelativeLayout)remoteObjectController.getWebView().getParent(), adSpace.getHeight(), adSpace.getWidth());
		 }else{
		 // While paused, the player is initialized detached, the same way the audio class does it.
		 controller.initialize(context, null, -1, -1);
        }
    }
    
   
    public void setTitle(String title){
		 Log.d(TAG, "Method called: setTitle(), title: "+title+" "+this.mediaInstanceId);
      	controller.setTitle(title);
    }

	
}
