// Stand-in for the etsyblur library's drawer toggle (com.ms.square.android.etsyblur.EtsyActionBarDrawerToggle):
// a plain support-v7 ActionBarDrawerToggle, without the blur.
package com.ms.square.android.etsyblur;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;

public class EtsyActionBarDrawerToggle extends ActionBarDrawerToggle {
    public EtsyActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
                                     int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
    }
}
