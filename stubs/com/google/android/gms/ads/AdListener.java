package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener: the game overrides the close callback.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
