/* Stand-in for the SupersonicAds SDK SSAPublisher (the real SDK can't be had here): the project only names the type. */
package com.supersonicads.sdk;

public interface SSAPublisher {
}
