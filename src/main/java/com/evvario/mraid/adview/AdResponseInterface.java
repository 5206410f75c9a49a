/*
 * Empty marker interface that declares no methods for implementers to provide.
 */
package com.evvario.mraid.adview;

public interface AdResponseInterface {
}
