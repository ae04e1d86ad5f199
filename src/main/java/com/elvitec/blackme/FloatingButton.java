/*
 * Shows a draggable square image in its own window over other apps while the service runs, and
 * starts OverlayService on a brief tap. The position is kept in four preference files: one pair
 * for rotation 0 and one pair for other rotations. onCreate reads them, every drag writes them,
 * and onConfigurationChanged reads them again when the orientation changes. The shared params
 * object is the single layout that both the touch listener and onConfigurationChanged change
 * before calling updateViewLayout.
 */
package com.elvitec.blackme;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.IBinder;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.Calendar;

public class FloatingButton extends Service {

    private WindowManager windowManager;
    private ImageView chatHead;
    WindowManager.LayoutParams params;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // The side is a sixth of the difference between the screen's two sides, made positive. A
        // 1080 by 1920 screen gives (1920-1080)/6 = 140 pixels; a square screen gives 0.
        int dim = (height-width)/6;
        if(dim < 0)
            dim = dim * (-1);

        chatHead = new ImageView(this);
        chatHead.setImageResource(R.drawable.floating);

        // TYPE_PHONE puts the view above ordinary app windows; FLAG_NOT_FOCUSABLE leaves key input
        // with the app underneath.
        params = new WindowManager.LayoutParams(dim, dim, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        final SharedPreferences xpref = getSharedPreferences("XPref", Context.MODE_PRIVATE);
        final SharedPreferences ypref = getSharedPreferences("YPref", Context.MODE_PRIVATE);
        final SharedPreferences xprefl = getSharedPreferences("XPrefL", Context.MODE_PRIVATE);
        final SharedPreferences yprefl = getSharedPreferences("YPrefL", Context.MODE_PRIVATE);

        // Only ROTATION_0 uses the first pair; rotations 90, 180 and 270 all share the second
        // pair. Missing keys place the button at 0,0.
        if (display.getRotation() == Surface.ROTATION_0) {
            params.x = xpref.getInt("XPref", 0);
            params.y = ypref.getInt("YPref", 0);
        } else {
            params.x = xprefl.getInt("XPrefL", 0);
            params.y = yprefl.getInt("YPrefL", 0);
        }


        chatHead.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private long startClickTime;
            // A press released within 150 ms counts as a tap; how far the finger moved is not
            // checked.
            private static final int MAX_CLICK_DURATION = 150;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        // The window position and the raw screen touch point at press time are the
                        // base that each move is offset from.
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        return true;
                    case MotionEvent.ACTION_UP:
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        if(clickDuration < MAX_CLICK_DURATION) {
                            Intent inte = new Intent(FloatingButton.this, OverlayService.class);
                            startService(inte);
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Moving the finger 30 pixels right after a press at params.x 100 sets x
                        // to 130.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(chatHead, params);

                        // Each move event saves the new position at once, in the pair that matches
                        // the current rotation.
                        if (windowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_0) {
                            xpref.edit().putInt("XPref", params.x).apply();
                            ypref.edit().putInt("YPref", params.y).apply();
                        } else {
                            xprefl.edit().putInt("XPrefL", params.x).apply();
                            yprefl.edit().putInt("YPrefL", params.y).apply();
                        }
                        return true;
                }
                // Other actions, such as a cancel, are not consumed.
                return false;
            }
        });
        windowManager.addView(chatHead, params);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SharedPreferences xpref = getSharedPreferences("XPref", Context.MODE_PRIVATE);
        final SharedPreferences ypref = getSharedPreferences("YPref", Context.MODE_PRIVATE);
        SharedPreferences xprefl = getSharedPreferences("XPrefL", Context.MODE_PRIVATE);
        final SharedPreferences yprefl = getSharedPreferences("YPrefL", Context.MODE_PRIVATE);

        // Orientation is checked here rather than rotation; any orientation other than portrait or
        // landscape leaves the button where it is.
        if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
            params.x = xpref.getInt("XPref", 0);
            params.y = ypref.getInt("YPref", 0);
            windowManager.updateViewLayout(chatHead, params);
        }

        else if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
            params.x = xprefl.getInt("XPrefL", 0);
            params.y = yprefl.getInt("YPrefL", 0);
            windowManager.updateViewLayout(chatHead, params);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The window was added in onCreate; removing it here takes the button off the screen when
        // the service is stopped, as CancelNotification and WindowChangeDetectingService do.
        if (chatHead != null) windowManager.removeView(chatHead);
    }
}
