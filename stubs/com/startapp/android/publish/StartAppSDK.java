// Stand-in for the StartApp SDK setup (com.startapp.android.publish.StartAppSDK): it sets up nothing.
package com.startapp.android.publish;

import android.app.Activity;

public class StartAppSDK {
    public static void init(Activity activity, String appId, boolean returnAds) {
    }
}
