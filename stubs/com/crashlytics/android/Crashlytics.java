// Stand-in for the Crashlytics kit of Fabric's crash reporting SDK, which can't be had here.
package com.crashlytics.android;

public class Crashlytics {
    @Override
    public String toString() {
        return "Crashlytics";
    }
}
