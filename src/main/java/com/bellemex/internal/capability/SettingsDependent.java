package com.bellemex.internal.capability;

import android.content.Context;

/**
 * This is implemented by capabilities that also need a setting switched on before they can be
 * used.
 */
interface SettingsDependent {
    /**
     * True when the needed setting is switched on for ctx.
     */
    boolean isEnabled(Context ctx);
}
