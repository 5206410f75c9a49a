/*
 * Lets a capability report whether the device has the hardware it needs.
 */
package com.bellemex.internal.capability;

import android.content.Context;

interface HardwareDependent {
    boolean isAvailable(Context ctx);
}
