package com.elvitec.blackme;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps a screen-off receiver registered while the overlay is up and stops the overlay when the
 * screen turns off.
 */
public class OffReceiverService extends Service {

    @Override
    public IBinder onBind(Intent intent) {

        // Only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ACTION_SCREEN_OFF reaches only receivers registered at run time.
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent in = new Intent(OffReceiverService.this, OverlayService.class);
            // Stopping the overlay also stops this service when the overlay is destroyed, which
            // unregisters the receiver.
            stopService(in);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate; without it the receiver outlives the service.
        unregisterReceiver(mReceiver);

    }

}
