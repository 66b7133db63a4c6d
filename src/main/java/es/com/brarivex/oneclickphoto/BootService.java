/*
 * Starts IconService whenever this receiver gets any broadcast, since the intent action is not
 * checked, unless the "notif" flag in the private "config" preferences is false. A missing flag
 * counts as true, the same default that OneClickPhoto uses.
 */
package es.com.brarivex.oneclickphoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import es.com.brarivex.oneclickphoto.servicios.IconService;

public class BootService extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Reads the same key and default that OneClickPhoto's notification menu item writes, so
        // both places agree.
        boolean notificacionesPreferencia = prefs.getBoolean("notif", true);
        if (notificacionesPreferencia)
            context.startService(new Intent(context, IconService.class));
    }
}
