/*
 * Every method here ignores its arguments and does nothing.
 */
package com.chartboost.sdk;

import android.app.Activity;

/**
 * Stand-in for the Chartboost ad SDK, an ad service that no registry serves. It keeps the calls
 * the game makes and never has an interstitial, so the game shows its result dialog directly.
 */
public class Chartboost {

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
    }

    public static void onCreate(Activity activity) {
    }

    public static void setDelegate(ChartboostDelegate delegate) {
    }

    public static void cacheInterstitial(String location) {
    }

    public static boolean hasInterstitial(String location) {
        return false;
    }

    public static void showInterstitial(String location) {
    }
}
