package com.zentavel.arenarush;

/**
 * Stand-in for the bridge to the ad SDK, which can't be had here. It only keeps the flag that
 * MonetizationManager hands it; the game draws its own simulated ad screens.
 */
public final class AgsAdMobHelper {

    private static volatile boolean adsDisabled;

    private AgsAdMobHelper() {}

    public static void setAdsDisabled(boolean disabled) {
        adsDisabled = disabled;
    }
}
