/* Stand-in for the legacy AdMob mediation MediationAdRequest (the real SDK can't be had here). */
package com.google.ads.mediation;

/** What the ad request says about the user; the custom events here read none of it. */
public final class MediationAdRequest {
}
