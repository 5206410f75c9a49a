/*
 * Points the GCM broadcast receiver at GCMIntentService, so that incoming GCM intents are handled
 * there instead of by the base class's default service name.
 */
package com.zallavio.geoking.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMIntentService.class.getName();
    }
}
