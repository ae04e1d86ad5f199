package com.elvitec.blackme;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

/**
 * Keeps a PhoneStateReceiver registered while the overlay is up and stops the overlay when a call
 * rings.
 */
public class PhoneStateReceiverService extends Service {

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        /*this is the method will be called when the service
        will be created this class extends Service class*/

        IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(TelephonyManager.EXTRA_STATE_OFFHOOK);
        filter.addAction(TelephonyManager.EXTRA_STATE_IDLE);
        registerReceiver(mReceiver, filter);

    }

    BroadcastReceiver mReceiver = new PhoneStateReceiver();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is assumed non-null; START_NOT_STICKY means the system does not restart this
        // service with a null intent.
        boolean incomingCall = intent.getBooleanExtra("phone_state", false);
        if (incomingCall) {
            SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // "call" is checked again here so turning it off stops calls from removing the
            // overlay.
            if (mSharedPreference.getBoolean("call", false)) {
                Intent in = new Intent(this, OverlayService.class);
                stopService(in);
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        /*this is the method will be called when the service will be destroyed.
        this class extends Service class*/

        unregisterReceiver(mReceiver);

    }

}
