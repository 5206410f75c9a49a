/* Stand-in for the Facebook Android SDK 3.x OpenGraphAction (the real SDK can't be had here). */
package com.facebook.model;

public interface OpenGraphAction extends GraphObject {

	void setType(String type);
}
