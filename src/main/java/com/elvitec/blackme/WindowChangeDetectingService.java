/*
 * Watches window changes as an accessibility service. While the "Tattivo" flag is 0, it offers the
 * blackout through a notification whenever one fixed app package comes to the front. Each
 * window-state event either posts notification 1234, whose tap starts OverlayService, and may
 * start the floating button, or, for windows outside a list of generic classes, cancels that
 * notification and stops the button. Id 1234 differs from the 1233 used by BootReceiverService, so
 * the two notifications can show side by side.
 */
package com.elvitec.blackme;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

public class WindowChangeDetectingService extends AccessibilityService {

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        AccessibilityServiceInfo config = new AccessibilityServiceInfo();
        // Only window-state changes are requested, so onAccessibilityEvent sees little else; the
        // event type is still checked there.
        config.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        config.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            config.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;

        setServiceInfo(config);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            SharedPreferences Tattivo = getSharedPreferences("Tattivo",Context.MODE_PRIVATE);
            SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            // When the flag is 1, this service does nothing and leaves the notification from
            // BootReceiverService in charge.
            if (Tattivo.getInt("Tattivo", 0) == 0) {
                if (event.getPackageName().equals("com.google.android.youtube")) {
                    // The notification body comes from the custom_push layout instead of a title
                    // and text.
                    RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_push);
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContent(contentView)
                            .setOngoing(true)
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
                    mNotifyMgr.notify(1234, mBuilder.build());
                    if (mSharedPreference.getBoolean("floatingButton", false)) {
                        // The button is started only on API 23 and above with the overlay grant;
                        // on older versions it is not started from here.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.canDrawOverlays(this)) {
                                startService(new Intent(this, FloatingButton.class));
                            }
                        }
                    }
                } else if (!event.getClassName().equals("android.widget.FrameLayout") && !event.getClassName().equals("android.widget.LinearLayout") && !event.getClassName().equals("android.widget.ImageView") && !event.getClassName().equals("android.inputmethodservice.SoftInputWindow") && !event.getClassName().equals("android.view.View") && !event.getClassName().equals("android.app.Dialog") && !event.getClassName().equals("net.oneplus.launcher.Launcher")) {
                    // Reached only for windows whose class is none of the listed generic layout,
                    // image, dialog, soft-keyboard and launcher classes. Those classes leave the
                    // notification and button as they are; any other window cancels them.
                    NotificationManager mNotifyMgr =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNotifyMgr.cancel(1234);

                    // The button is stopped only when the preference is on, which matches when it
                    // may have been started.
                    if (mSharedPreference.getBoolean("floatingButton", false)) {
                        stopService(new Intent(this, FloatingButton.class));
                    }
                }
            }
        }
    }

    @Override
    public void onInterrupt() {

    }

}
