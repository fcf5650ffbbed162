/*
 * Declares the app's Application subclass, which adds no behaviour of its own.
 */
package com.weltadex.juugo;

import android.app.Application;

public class AnalyticsApplication extends Application {
}
