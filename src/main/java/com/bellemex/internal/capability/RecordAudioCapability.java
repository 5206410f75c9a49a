/*
 * Describes the audio recording capability, id 4. It is permitted when RECORD_AUDIO is granted and
 * the device reports a microphone; no settings check applies.
 */
package com.bellemex.internal.capability;

import android.content.Context;
import android.content.pm.PackageManager;

class RecordAudioCapability extends Capability implements HardwareDependent {

    public RecordAudioCapability()
    {
        setId(4);
        setMapName("RECORD_AUDIO");
    }

    @Override
    public boolean isAvailable(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    @Override
    public boolean isExtraConditionsSatisfied(Context ctx) {
        return isAvailable(ctx);
    }
}
