// Stand-in for the AdColony SDK (com.jirbo.adcolony.AdColony): no ad is ever available.
package com.jirbo.adcolony;

import android.app.Activity;
import android.content.res.Resources;

/**
 * Only isTablet does work, comparing the system's smallest width with 600dp; configure, pause and
 * resume do nothing, unlike the real SDK.
 */
public class AdColony {

    public static void configure(Activity activity, String clientOptions, String appId, String zoneId) {
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
    }

    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static void pause() {
    }

    public static void resume(Activity activity) {
    }
}
