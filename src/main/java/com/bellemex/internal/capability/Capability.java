package com.bellemex.internal.capability;

import android.content.Context;
import android.content.pm.PackageManager;

abstract class Capability {
    private int Id=0;
    private String mapName=null;

    /**
     * Checks if the publisher provided permission (via AndriodManifest) and fulfills all other external conditions
     * in order to use this API
     *
     * @param ctx Current application context
     * @return true if capability is permitted, false otherwise
     */
    public boolean isPermitted(Context ctx)
    {
        // Builds the permission name as "android.permission." plus the map name, so the map name
        // must be the bare constant, e.g. "RECORD_AUDIO". The && short-circuits, so extra
        // conditions are only queried once the permission is granted.
        return
                (
                ctx.getPackageManager().checkPermission("android.permission." + getMapName(), ctx.getPackageName()) == PackageManager.PERMISSION_GRANTED
                        &&  isExtraConditionsSatisfied(ctx)
                );
    }

    public void setId(int id) {
        Id = id;
    }

    public int getId() {

        return Id;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public String getMapName() {
        return mapName;
    }

    // Checks if there are external conditions (such as hardware available, settings configured)
    // in orded to use this capability.
    public abstract boolean isExtraConditionsSatisfied(Context ctx);


}
