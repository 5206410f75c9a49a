/* Stand-in for the Facebook Android SDK 3.x GraphObjectList (the real SDK can't be had here). */
package com.facebook.model;

import java.util.List;

public interface GraphObjectList<T> extends List<T> {
}
