/*
 * Covers the whole screen with a black window that keeps the display on. While the cover is up, it
 * also runs OffReceiverService and, when the "call" preference is true, PhoneStateReceiverService.
 * onDestroy removes the window and stops those services under the same checks. A gesture detector
 * on the cover stops the service when the gesture matches the "unlockMode" preference. Any stop of
 * the service, from a gesture here or from another component, goes through onDestroy to remove the
 * cover.
 */
package com.elvitec.blackme;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class OverlayService extends Service {

    /**
     * The black full-screen view; it is created in onCreate and must be the same object removed in
     * onDestroy.
     */
    LinearLayout clickView;

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        /*this is the method will be called when the service
        will be created this class extends Service class*/

        clickView = new LinearLayout(this);
        clickView.setBackgroundColor(Color.BLACK);
        // This constructor takes only type, flags and format, so width and height default to match
        // the parent and the window fills the screen.
        WindowManager.LayoutParams clickparams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, // ** Window above Status and Navigation bars
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | // ** Exposes full screen
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | // ** Keep the screen on while covered
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | // ** Does not take key input focus
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND, // ** Dim everything behind the overlay
                PixelFormat.TRANSLUCENT
        );

        // From API 23 drawing over other apps needs the user's grant; without it MainActivity is
        // opened, no window is added and the service stops, so a later start shows the overlay.
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ){
            if(!android.provider.Settings.canDrawOverlays(this)){

                Intent i = new Intent(this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                stopSelf();

            } else {
                //continue here - permission was granted
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                wm.addView(clickView, clickparams);

                // The companion services start only once the window is in place, and onDestroy
                // stops them only on the matching branch.
                Intent i = new Intent(this, OffReceiverService.class);
                startService(i);

                SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // The "call" preference defaults to false. Only when it is on does phone-state
                // handling run, which can stop this service when a call rings.
                if (mSharedPreference.getBoolean("call", false)) {
                    Intent intentCall = new Intent(this, PhoneStateReceiverService.class);
                    startService(intentCall);
                }
            }
        }
        else{
            // Below API 23 the window is added without a permission check.
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.addView(clickView, clickparams);

            Intent i = new Intent(this, OffReceiverService.class);
            startService(i);

            SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            if (mSharedPreference.getBoolean("call", false)) {
                Intent intentCall = new Intent(this, PhoneStateReceiverService.class);
                startService(intentCall);
            }
        }

        // Each callback reads "unlockMode" afresh, so a change to the setting applies to a cover
        // already showing; a missing value counts as "1".
        final GestureDetector gd = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        // Mode "1" ends the cover on a single tap, confirmed only once no second
                        // tap follows.
                        if((mSharedPreference.getString("unlockMode", "1")).equals("1") && clickView!= null){
                            stopSelf();
                        }

                        return false;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        // Mode "2" is a double tap, "3" a long press and "4" a fling; any other
                        // stored value means no gesture removes the cover.
                        if((mSharedPreference.getString("unlockMode", "1")).equals("2") && clickView!= null){
                            stopSelf();
                        }
                        return false;
                    }
                    @Override
                    public void onLongPress(MotionEvent e) {
                        SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        if((mSharedPreference.getString("unlockMode", "1")).equals("3") && clickView!= null){
                            stopSelf();
                        }
                    }
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        if((mSharedPreference.getString("unlockMode", "1")).equals("4") && clickView!= null){
                            stopSelf();
                        }
                        return false;
                    }
                });
        clickView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event is passed to the detector so it sees the down, move and up sequence
                // each gesture needs; its result decides whether the event is consumed.
                return gd.onTouchEvent(event);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        /*this is the method will be called when the service will be destroyed.
        this class extends Service class*/

        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ){
            // The same version and permission checks as onCreate decide whether there is a window
            // to remove; when the permission was missing nothing was added, so nothing is removed
            // or stopped.
            if(!android.provider.Settings.canDrawOverlays(this)){
            } else {

                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                wm.removeView(clickView);

                Intent i = new Intent(this, OffReceiverService.class);
                stopService(i);

                SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // The "call" preference is read again here, so its value at destroy time, not at
                // create time, decides whether PhoneStateReceiverService is stopped.
                if (mSharedPreference.getBoolean("call", false)) {
                    Intent intentCall = new Intent(this, PhoneStateReceiverService.class);
                    stopService(intentCall);
                }
            }
        }
        else{
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.removeView(clickView);

            Intent i = new Intent(this, OffReceiverService.class);
            stopService(i);

            SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            if (mSharedPreference.getBoolean("call", false)) {
                Intent intentCall = new Intent(this, PhoneStateReceiverService.class);
                stopService(intentCall);
            }
        }
    }
}
