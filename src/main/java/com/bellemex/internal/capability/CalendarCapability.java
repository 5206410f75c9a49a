/*
 * Describes the calendar capability, id 3. The base check needs WRITE_CALENDAR, and the extra
 * condition also needs READ_CALENDAR.
 */
package com.bellemex.internal.capability;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class CalendarCapability extends Capability {

    public CalendarCapability()
    {
        setId(3);
        setMapName("WRITE_CALENDAR");
    }

    @Override
    public boolean isExtraConditionsSatisfied(Context ctx) {
        // The extra condition holds only when this package has also been granted READ_CALENDAR.
        if (ctx.getPackageManager().checkPermission(Manifest.permission.READ_CALENDAR, ctx.getPackageName()) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else
            return false;
    }
}
