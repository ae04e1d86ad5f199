/*
 * Runs once per start: reads the "Tattivo" flag from its private preferences and, when the flag is
 * 1, posts an ongoing notification and may start the floating button, then stops itself. Tapping
 * the notification's body starts OverlayService to black out the screen. Its Close action starts
 * CancelNotification, which removes the same notification id and clears the flag.
 */
package com.elvitec.blackme;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

public class BootReceiverService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences Tattivo = getSharedPreferences("Tattivo",Context.MODE_PRIVATE);
        SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Intent i = new Intent(this, FloatingButton.class);

        // Only the value 1 counts as active; a missing key reads as 0, so nothing is shown until
        // something stores 1.
        if (Tattivo.getInt("Tattivo", 0) == 1) {
            Notify();
            if (mSharedPreference.getBoolean("floatingButton", false))
                startService(i);
        }
        // All work happens in onCreate, so stopping here lets the next start create the service
        // again and repeat the check.
        stopSelf();
    }

    private void Notify() {

        Intent i = new Intent(this, CancelNotification.class);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Activate now")
                        .setContentText("Click to turn off display")
                        .setOngoing(true)
                        .setWhen(0)
                        .setColor(0xffcc0000)
                        .addAction(R.drawable.ic_close_black_24dp, "Close", pi)
                        .setPriority(Notification.PRIORITY_MAX);
        Intent resultIntent = new Intent(this, OverlayService.class);

        PendingIntent resultPendingIntent =
                PendingIntent.getService(
                        this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Id 1233 must match the id CancelNotification cancels; posting again with it replaces the
        // earlier notification rather than adding a second one.
        mNotifyMgr.notify(1233, mBuilder.build());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
