/*
 * Receives a broadcast and hands all work to BootReceiverService, which makes its checks and then
 * stops itself.
 */
package com.elvitec.blackme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, BootReceiverService.class);
        context.startService(serviceIntent);
    }
}
