/*
 * Counts calls of app_launched in the private preferences "apprater" and, once there have been at
 * least seven and three days have passed since the first, shows a rating dialog on every call.
 * Rate and never both set a flag that makes later calls return at once; later changes nothing, so
 * the dialog returns on the next call.
 */
package com.dalmevan.manga_reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the app's launches and, once it has been launched often enough over enough days,
 * offers to rate it in the store: now, later (asked again on a later launch) or never.
 */
public class AppRater {
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    public static void app_launched(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false))
            return;
        // The count and first launch time are saved before the threshold check, so the first call
        // stores 1 and the current time.
        long launches = prefs.getLong("launch_count", 0) + 1;
        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (firstLaunch == 0)
            firstLaunch = System.currentTimeMillis();
        prefs.edit().putLong("launch_count", launches).putLong("date_firstlaunch", firstLaunch).commit();
        // Both must hold: a seventh call two days after the first returns here, while an eighth
        // call after three days shows the dialog.
        if (launches < LAUNCHES_UNTIL_PROMPT
                || System.currentTimeMillis() < firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000)
            return;
        new AlertDialog.Builder(context)
                .setTitle(R.string.apprater_title)
                .setMessage(R.string.apprater_message)
                .setPositiveButton(R.string.apprater_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is saved before trying the store, so the prompt stays off even
                        // when no app handles the market intent and the exception is swallowed.
                        prefs.edit().putBoolean("dontshowagain", true).commit();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (Exception ex) {
                        }
                    }
                })
                .setNeutralButton(R.string.apprater_later, null)
                .setNegativeButton(R.string.apprater_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("dontshowagain", true).commit();
                    }
                })
                .show();
    }
}
