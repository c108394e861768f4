/*
 * Restarts background work after boot and relaunches the app after it is installed or updated. On
 * boot it logs and starts NotifyService. On package added or replaced, it acts only when the
 * changed package is this app: it starts the main menu in a new task and ends the process.
 */
package com.dalmevan.manga_reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalmevan.manga_reader.masters.NotifyService;
import com.dalmevan.manga_reader.masters.Sistema;

public class RebootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
            //Reiniciando el dispositivo, iniciar bucle de notificaciones...
            Sistema.c_ControlErrores.addToLog("Rebooting phone, start notifications again");
            Intent i = new Intent(Application.getContext(), NotifyService.class);
            Application.getContext().startService(i);
        }else if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")){
            // The intent data is a package: URI whose scheme-specific part is the package name, so
            // installs of other apps are ignored.
            if(context.getApplicationInfo().packageName.equals(intent.getData().getSchemeSpecificPart())){
                Intent relanzar = new Intent();
                relanzar.setClass(context, iuMenuPrincipal.class);
                // Required because the receiver's context is not an activity.
                relanzar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(relanzar);
                // Ends the process right after the launch is requested, with exit status 1.
                System.exit(1);
            }
        }else if (intent.getAction().equals("android.intent.action.PACKAGE_REPLACED")){
            if(context.getApplicationInfo().packageName.equals(intent.getData().getSchemeSpecificPart())){
                Intent relanzar = new Intent();
                relanzar.setClass(context, iuMenuPrincipal.class);
                relanzar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(relanzar);
                System.exit(1);
            }
        }
    }
}
