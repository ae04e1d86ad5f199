/*
 * Turns a phone-state broadcast into a boolean that is true only while the phone is ringing. It
 * passes that value to PhoneStateReceiverService in an extra named "phone_state".
 */
package com.elvitec.blackme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneStateReceiver extends BroadcastReceiver {
    private boolean incomingCall = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing state extra makes equals throw; the exception is swallowed and the last stored
        // value is sent unchanged.
        try {

            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                incomingCall = true;
            }
            if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                incomingCall = false;
            }

            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                incomingCall = false;
            }
        } catch (Exception e) {
        }

        Intent i = new Intent(context, PhoneStateReceiverService.class);
        i.putExtra("phone_state", incomingCall);
        context.startService(i);
    }

}
