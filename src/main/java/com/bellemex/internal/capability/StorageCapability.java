package com.bellemex.internal.capability;

import android.content.Context;

import com.bellemex.internal.util.IOUtils;

/**
 * Reported as disabled under ID 6. It needs the external storage mounted; the media cache and
 * storing pictures depend on it.
 */
class StorageCapability extends Capability {

    public StorageCapability() {
        setId(6);
        setMapName("WRITE_EXTERNAL_STORAGE");
    }

    @Override
    public boolean isExtraConditionsSatisfied(Context ctx) {
        // Checked on every call, since the storage can be unmounted while the app runs.
        return IOUtils.isLocalStorageWritable();
    }
}
