// Stand-in for the ad service's banner sizes (an ad service is not rebuilt).
package com.google.android.gms.ads;

public class AdSize {
    /**
     * Carries no width or height, unlike the ad library's sizes.
     */
    public static final AdSize LARGE_BANNER = new AdSize();
}
