// Stand-in for the Crashlytics crash-reporting SDK (com.crashlytics.android.Crashlytics): it records nothing.
package com.crashlytics.android;

public class Crashlytics {

    public static void setUserName(String name) {
    }

    public static void setUserEmail(String email) {
    }

    public static void log(int priority, String tag, String msg) {
    }
}
