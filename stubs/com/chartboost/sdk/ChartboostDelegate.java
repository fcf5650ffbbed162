/*
 * Its only callback has an empty body.
 */
package com.chartboost.sdk;

/**
 * Stand-in for the Chartboost ad SDK's callback class: the game overrides the close callback.
 */
public abstract class ChartboostDelegate {

    public void didCloseInterstitial(String location) {
    }
}
