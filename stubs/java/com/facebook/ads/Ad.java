/* Stand-in for the Facebook Audience Network SDK Ad (the real SDK can't be had here). */
package com.facebook.ads;

/** An ad that listeners are told about. */
public interface Ad {
}
