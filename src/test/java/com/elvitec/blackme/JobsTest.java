/*
 * Drives the app's receivers, services and main screen in Robolectric, entering each job as
 * Android would: a broadcast, a notification's pending intent, a touch, an accessibility event or
 * a list click. Started and stopped services are read from the shadow application's queues, so
 * each check takes the next intent in the order the code under test issued them. runStarted turns
 * a queued start into a created and started service. Preferences are written with commit so the
 * code under test reads them at once, and the main looper is idled after each broadcast so its
 * receivers have run before anything is asserted.
 */
package com.elvitec.blackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** One test a job, each entered as Android enters it; the started services are run as Android would. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs the service that was started last, as Android would. */
    private ServiceController<? extends Service> runStarted(Class<? extends Service> expected) {
        // Takes the next queued start and checks its target, then builds the service with that
        // very intent and calls onCreate and onStartCommand with flags 0 and start id 1; a start
        // left unconsumed earlier in the queue makes the check fail.
        return Robolectric.buildService(expected, assertStarted(expected)).create().startCommand(0, 1);
    }

    private Intent assertStarted(Class<? extends Service> expected) {
        // getNextStartedService removes the intent it returns, so one start can be asserted only
        // once.
        Intent intent = shadowOf(app).getNextStartedService();
        // A missing start compares null with the class name, so it fails as a plain mismatch
        // rather than a NullPointerException.
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    private void assertStopped(Class<? extends Service> expected) {
        Intent intent = shadowOf(app).getNextStoppedService();
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
    }

    private void setting(String key, Object value) {
        // Only Boolean and String values are handled; any other type fails the String cast with a
        // ClassCastException.
        if (value instanceof Boolean) PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
        else PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
    }

    private int tattivo() {
        // Gives 0 both when the feature was switched off and when the file holds no value yet.
        return app.getSharedPreferences("Tattivo", Context.MODE_PRIVATE).getInt("Tattivo", 0);
    }

    private List<View> windows() {
        // Views currently added to the window manager, in the order they were added; the overlay
        // and the floating button show up here.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void boot() {
        // The broadcast only queues delivery; idling the main looper runs the receiver, which is
        // expected to start BootReceiverService whether or not the feature is on.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        runStarted(BootReceiverService.class);
    }

    private Notification bootWithFeatureOn() {
        // Tattivo is set before the broadcast because the boot path reads it when the service
        // runs; the result is null if notification 1233 was not posted.
        app.getSharedPreferences("Tattivo", Context.MODE_PRIVATE).edit().putInt("Tattivo", 1).commit();
        boot();
        return shadowOf(notifications).getNotification(1233);
    }

    private static void touch(View view, int action, long time, float x, float y) {
        // Down time and event time get the same value and metaState is 0; recycle hands the event
        // back to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void bootRestoresNotificationAndFloatingButtonOnlyWhenSwitchedOn() {
        // With Tattivo still at its default 0, booting must post nothing and start no further
        // service.
        boot();
        assertNull(shadowOf(notifications).getNotification(1233));
        assertNull(shadowOf(app).getNextStartedService());

        // floatingButton is set before booting because it is read while the boot service runs; the
        // FloatingButton start then follows the BootReceiverService start in the queue.
        setting("floatingButton", true);
        Notification notification = bootWithFeatureOn();
        assertEquals("Activate now", shadowOf(notification).getContentTitle());
        assertEquals("Close", notification.actions[0].title);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertStarted(FloatingButton.class);
    }

    @Test
    public void closeActionCancelsEverythingAndLeavesAClosedScreenClosed() throws Exception {
        // With the screen marked closed, CancelNotification must not reopen MainActivity, which
        // the final null check confirms.
        MainActivity.aperto = false;
        bootWithFeatureOn().actions[0].actionIntent.send();
        runStarted(CancelNotification.class);

        assertNull(shadowOf(notifications).getNotification(1233));
        assertStopped(FloatingButton.class);
        assertEquals(0, tattivo());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tappingNotificationBlanksScreenWithHelpersOnlyWhenGranted() throws Exception {
        Notification notification = bootWithFeatureOn();
        // The overlay grant is not given yet, so the overlay service must stop itself, add no
        // window and send the user to MainActivity.
        notification.contentIntent.send();
        assertTrue(shadowOf(runStarted(OverlayService.class).get()).isStoppedBySelf());
        assertTrue(windows().isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // After the grant, with the call setting on, the overlay is an opaque black window filling
        // the screen, and the screen-off and phone-state helpers start in that order.
        ShadowSettings.setCanDrawOverlays(true);
        setting("call", true);
        notification.contentIntent.send();
        runStarted(OverlayService.class);
        View overlay = windows().get(0);
        assertEquals(0xff000000, ((ColorDrawable) overlay.getBackground()).getColor());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
        assertStarted(OffReceiverService.class);
        assertStarted(PhoneStateReceiverService.class);
    }

    @Test
    public void overlayClosesOnlyOnTheChosenGestureAndCleansUp() {
        ShadowSettings.setCanDrawOverlays(true);
        setting("call", true);
        // Mode "2" is checked by timing: one tap followed by a second of idle time leaves the
        // overlay up, while two taps whose downs are 150 ms apart (t and t+150, each held 50 ms)
        // stop it.
        setting("unlockMode", "2");
        // Only create() is called, so the window checked next is added in onCreate.
        ServiceController<OverlayService> overlay = Robolectric.buildService(OverlayService.class).create();
        View view = windows().get(0);

        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, 100, 100);
        touch(view, MotionEvent.ACTION_UP, t + 50, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(overlay.get()).isStoppedBySelf());

        t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, 100, 100);
        touch(view, MotionEvent.ACTION_UP, t + 50, 100, 100);
        touch(view, MotionEvent.ACTION_DOWN, t + 150, 100, 100);
        touch(view, MotionEvent.ACTION_UP, t + 200, 100, 100);
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());

        // Destroying the service must remove its window and stop both helpers it started,
        // screen-off first.
        overlay.destroy();
        assertTrue(windows().isEmpty());
        assertStopped(OffReceiverService.class);
        assertStopped(PhoneStateReceiverService.class);
    }

    @Test
    public void screenOffStopsTheOverlayThroughOffReceiverService() {
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<OverlayService> overlay = Robolectric.buildService(OverlayService.class).create();
        // Runs the OffReceiverService start that the overlay's onCreate queued, so its screen-off
        // receiver gets registered.
        ServiceController<? extends Service> offReceiver = runStarted(OffReceiverService.class);

        // The screen-off receiver only asks for OverlayService to stop; the test then destroys the
        // overlay itself.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertStopped(OverlayService.class);

        overlay.destroy();
        assertStopped(OffReceiverService.class);
        offReceiver.destroy();
        // Once both are destroyed no screen-off receiver may remain, which checks that onDestroy
        // unregistered it.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
    }

    @Test
    public void ringingCallRemovesOverlayOnlyWhenCallSettingIsOn() {
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        // With the call setting off, the ringing broadcast should start the phone-state watcher
        // and stop nothing.
        app.sendBroadcast(ringing);
        shadowOf(Looper.getMainLooper()).idle();
        PhoneStateReceiverService watcher = (PhoneStateReceiverService) runStarted(PhoneStateReceiverService.class).get();
        // mReceiver is read straight from the service, so this checks that the watcher itself
        // registered for phone-state broadcasts.
        assertTrue(shadowOf(app).getReceiversForIntent(ringing).contains(watcher.mReceiver));
        assertNull(shadowOf(app).getNextStoppedService());

        // With call on, the same broadcast starts the watcher again and must end in a stop of
        // OverlayService.
        setting("call", true);
        app.sendBroadcast(ringing);
        shadowOf(Looper.getMainLooper()).idle();
        runStarted(PhoneStateReceiverService.class);
        assertStopped(OverlayService.class);
    }

    @Test
    public void floatingButtonTapBlanksScreenAndDragStoresPortraitPosition() {
        Robolectric.buildService(FloatingButton.class).create();
        View button = windows().get(0);

        long t = SystemClock.uptimeMillis();
        touch(button, MotionEvent.ACTION_DOWN, t, 10, 10);
        // Down and up at the same point and time count as a tap, which starts OverlayService.
        touch(button, MotionEvent.ACTION_UP, t, 10, 10);
        runStarted(OverlayService.class);

        touch(button, MotionEvent.ACTION_DOWN, t, 10, 10);
        // The finger travels 40-10 = 30 right and 60-10 = 50 down, so the expected x 30 and y 50
        // assume the button starts at 0,0; both values are also written to the XPref and YPref
        // files.
        touch(button, MotionEvent.ACTION_MOVE, t, 40, 60);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(50, params.y);
        assertEquals(30, app.getSharedPreferences("XPref", Context.MODE_PRIVATE).getInt("XPref", 0));
        assertEquals(50, app.getSharedPreferences("YPref", Context.MODE_PRIVATE).getInt("YPref", 0));
    }

    @Test
    public void youtubeInFrontOffersTheOverlayAndAnotherAppWithdrawsIt() throws Exception {
        WindowChangeDetectingService service = Robolectric.buildService(WindowChangeDetectingService.class).create().get();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        // Package and class together mark the YouTube player window; the same event is reused with
        // another app's names below.
        event.setPackageName("com.google.android.youtube");
        event.setClassName("com.google.android.apps.youtube.app.WatchWhileActivity");
        service.onAccessibilityEvent(event);

        // Notification 1234 is the offer, built on the custom_push layout; tapping it must start
        // the overlay.
        Notification offer = shadowOf(notifications).getNotification(1234);
        assertEquals(R.layout.custom_push, offer.contentView.getLayoutId());
        offer.contentIntent.send();
        runStarted(OverlayService.class);

        event.setPackageName("com.example.mail");
        event.setClassName("com.example.mail.InboxActivity");
        service.onAccessibilityEvent(event);
        assertNull(shadowOf(notifications).getNotification(1234));
    }

    @Test
    public void switchOnAndOffFromTheScreen() {
        // Granting first keeps onResume from starting the grant screen, which would otherwise come
        // before MainActivity in the started-activity queue read at the end.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.widget.ListView list = activity.getListView();

        // Row 0 is taken to be the activate switch; Tattivo is 0, so the first click turns it on
        // and the listener writes 1 and starts BootReceiverService.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(1, tattivo());
        runStarted(BootReceiverService.class);
        assertEquals("Close", shadowOf(notifications).getNotification(1233).actions[0].title);

        // setup() left the activity resumed, so aperto is true and CancelNotification is expected
        // to reopen MainActivity after switching off.
        list.performItemClick(list.getChildAt(0), 0, 0);
        runStarted(CancelNotification.class);
        assertNull(shadowOf(notifications).getNotification(1233));
        assertEquals(0, tattivo());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingOverlayGrantOpensTheGrantScreen() {
        // Without the grant, onResume opens the system overlay screen for this package; this
        // relies on the test SDK being 23 or higher.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent grant = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, grant.getAction());
        assertEquals("package:com.elvitec.blackme", grant.getDataString());
    }
}
