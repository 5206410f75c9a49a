/*
 * Keeps playback controllers keyed by integer id and forwards lifecycle calls to each stored one,
 * skipping null entries. Adding under an existing id replaces the earlier controller. Destroying
 * controllers leaves them in the map; clearAllControllers empties it.
 */
package com.bellemex.internal.views.avrpc;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

public class AvInstanceHandler {
	private HashMap<Integer, RPCAudioController> controllers;

	/**
	 * A HashMap is used with the lint hint suppressed; getControllers returns this same map, so
	 * callers can change it.
	 */
	@SuppressLint("UseSparseArrays")
	public AvInstanceHandler(){
		super();
		this.controllers = new HashMap<Integer, RPCAudioController>();
	}
	
	public HashMap<Integer, RPCAudioController> getControllers(){
		return this.controllers;
	}
	
	public void addController(RPCAudioController controller, int id){
		this.controllers.put(id, controller);
	}
		
	public void destroyAllControllers(){
		for (Map.Entry<Integer, RPCAudioController> entry : this.controllers.entrySet()) {
			RPCAudioController controller = entry.getValue();
			if (controller != null) {
				controller.destruct();
			}
		}
	}
	
	/**
	 * Ad-space pause and resume map to each controller's adSpacePaused and adSpaceResumed.
	 */
	public void pauseAllControllers(){
		for (Map.Entry<Integer, RPCAudioController> entry : this.controllers.entrySet()) {
			RPCAudioController controller = entry.getValue();
			if (controller != null) {
				controller.adSpacePaused();
			}
		}
	}
	
	public void playAllControllers(){
		for (Map.Entry<Integer, RPCAudioController> entry : this.controllers.entrySet()) {
			RPCAudioController controller = entry.getValue();
			if (controller != null) {
				controller.adSpaceResumed();
			}
		}
	}
	
	public void onPause() {
		for (Map.Entry<Integer, RPCAudioController> entry : this.controllers.entrySet()) {
			RPCAudioController controller = entry.getValue();
			if (controller != null) {
				controller.onPause();
			}
		}
	}
	
	public void onResume() {
		for (Map.Entry<Integer, RPCAudioController> entry : this.controllers.entrySet()) {
			RPCAudioController controller = entry.getValue();
			if (controller != null) {
				controller.onResume();
			}
		}
	}
	
	public void clearAllControllers(){
		this.controllers.clear();
	}
}
