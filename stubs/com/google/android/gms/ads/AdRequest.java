package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads request, which is not served by any registry. It carries
 * nothing, since no ad is ever loaded.
 */
public class AdRequest {
}
