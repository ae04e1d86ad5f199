/*
 * Undoes the active state that BootReceiverService set up, all within onCreate. It removes
 * notification 1233, stops the floating button, stores 0 in the "Tattivo" flag and brings
 * MainActivity forward when MainActivity.aperto is true. It then stops itself, so a later start
 * runs the same steps again.
 */
package com.elvitec.blackme;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class CancelNotification extends Service {


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(1233);

        Intent i = new Intent(this, FloatingButton.class);
        stopService(i);

        SharedPreferences Tattivo = getSharedPreferences("Tattivo",Context.MODE_PRIVATE);
        Tattivo.edit().putInt("Tattivo", 0).apply();

        if (MainActivity.aperto) {
            Intent in = new Intent(this, MainActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
        }

        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
