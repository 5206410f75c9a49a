/* Stand-in for the Tapstream Android SDK's Config (the real SDK can't be had here). */
package com.tapstream.sdk;

public class Config {
}
