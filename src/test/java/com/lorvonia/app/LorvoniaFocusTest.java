/*
 * Robolectric tests that drive MainActivity and the LorvoniaFocus plugin end to end, checking
 * plugin answers, notifications, alarms, lock task and stored preferences. start builds the
 * activity and must run first, since every helper reads the shared controller it sets. call turns
 * a method name and options into a bridge message, and answer drains the plugin thread and the
 * main looper to pick out the reply. Tests move the wall clock by rewriting the stored leftAt and
 * endsAt stamps rather than waiting. Alarm firing and leaving or returning go through shadow
 * system services and lifecycle steps on the controller.
 */
package com.lorvonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The jobs of the app, each reached from MainActivity through the Capacitor bridge the way the web
 * layer calls the plugin: a JSON message posted to androidBridge, the answer read back from the
 * WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class LorvoniaFocusTest {

    /**
     * One minute in milliseconds, the unit the session and schedule times are built from.
     */
    static final long MINUTE = 60_000L;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start; call, answer, leave and comeBack all fail until it is.
     */
    ActivityController<MainActivity> controller;
    /**
     * Incremented before each use, so the first call in a test gets "cb1"; the openFocus test
     * relies on its listener being that first call.
     */
    int callbacks;

    // --- the page's side of the bridge ------------------------------------

    MainActivity start(Intent launch) {
        // A phone has a WebView package installed; Capacitor reads its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs create, start and resume, so the bridge and the plugin are loaded before
        // the activity is returned.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return controller.get();
    }

    MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** Posts a plugin call as the page does and returns the answer the bridge sends back. */
    JSONObject call(String method, String options) throws Exception {
        // Options are parsed from the given string, so a malformed options literal throws here
        // before anything reaches the bridge.
        String message = new JSONObject()
            .put("type", "message")
            .put("callbackId", "cb" + (++callbacks))
            .put("pluginId", "LorvoniaFocus")
            .put("methodName", method)
            .put("options", new JSONObject(options))
            .toString();
        MessageHandler handler = (MessageHandler) shadowOf(controller.get().getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
        handler.postMessage(message);
        // May be null when the plugin keeps the call open instead of answering, as
        // requestNotifications does until a permission result arrives.
        return answer();
    }

    /**
     * Waits for the plugin thread, then runs the UI thread a task at a time, and returns the last
     * answer sent to the page during that run, or null. The bridge also sends the page other
     * scripts (lifecycle events), and each script sent is a new string.
     */
    JSONObject answer() throws Exception {
        // The latch task is queued on the bridge's executor behind the posted message, so once it
        // counts down the plugin has finished handling it; ten seconds without that fails the
        // test.
        CountDownLatch done = new CountDownLatch(1);
        controller.get().getBridge().execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        ShadowWebView page = shadowOf(controller.get().getBridge().getWebView());
        String prefix = "window.Capacitor.fromNative(";
        // Taking the current last script first keeps a reply already evaluated before this run
        // from being read as new.
        String seen = page.getLastEvaluatedJavascript();
        JSONObject answer = null;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // One task at a time, because running the looper to idle at once would leave only the
        // final script visible and lose a reply followed by a lifecycle event.
        while (!main.isIdle()) {
            main.runOneTask();
            String js = page.getLastEvaluatedJavascript();
            // Identity rather than equals, so two identical replies in a row are still each
            // noticed as new scripts.
            if (js != seen && js.startsWith(prefix)) {
                // Drops the prefix and the final closing parenthesis, so
                // "window.Capacitor.fromNative({...})" yields the JSON object "{...}".
                answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
            }
            seen = js;
        }
        return answer;
    }

    JSONObject data(JSONObject answer) throws Exception {
        // The failing answer's text becomes the assertion message, and the result is null when a
        // successful answer carries no data.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    JSONObject listen(String event) throws Exception {
        // The returned answer is the listener registration itself; later events for it come back
        // under the same callbackId.
        return call("addListener", "{\"eventName\": \"" + event + "\"}");
    }

    ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** The system fires the next armed alarm. */
    void fireNextAlarm() {
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // The alarm delivers a broadcast, and idling the main looper lets its receiver run before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    static long now() {
        // Wall-clock time, the same clock the app stamps leftAt and endsAt with, which is why
        // tests can shift those stamps.
        return System.currentTimeMillis();
    }

    void startSession(long endsAt) throws Exception {
        // Every session started this way has id s1 and title Algebra, which later assertions on
        // the reminder text and focusReturn depend on.
        data(call("startSession", "{\"id\": \"s1\", \"title\": \"Algebra\", \"endsAt\": " + endsAt + "}"));
    }

    /** The student leaves the app (home button) with the screen on. */
    void leave() {
        controller.pause().stop();
        // Idling lets the work the app posts on leaving, such as the reminder notification and its
        // alarm, finish before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void comeBack() {
        // No idle here; the following answer() call steps the looper and captures any focusReturn
        // reply.
        controller.restart().start().resume();
    }

    // --- the jobs -----------------------------------------------------------

    @Test
    public void startLoadsPluginAndCreatesChannel() {
        MainActivity activity = start();
        assertNotNull(activity.getBridge().getPlugin("LorvoniaFocus"));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(FocusStore.CHANNEL));
    }

    @Test
    public void statusReportsNativeState() throws Exception {
        start();
        // A fresh start has no lock task and no notification or microphone permission granted.
        JSONObject status = data(call("status", "{}"));
        assertTrue(status.getBoolean("native"));
        assertFalse(status.getBoolean("pinned"));
        assertFalse(status.getBoolean("notifications"));
        assertFalse(status.getBoolean("microphone"));
        assertEquals(35, status.getInt("sdk"));
    }

    @Test
    public void focusNotificationLaunchIsReportedOnce() throws Exception {
        // The same open-focus extra that a schedule notification's tap carries.
        Intent tap = new Intent(app, MainActivity.class).putExtra(FocusStore.EXTRA_OPEN_FOCUS, true);
        start(new Intent(tap));
        // Cold start: the event waits for the page's listener.
        assertEquals("cb1", listen("openFocus").getString("callbackId"));
        // The launch flag is cleared by the first read, so the second consumeLaunch reports false.
        assertTrue(data(call("consumeLaunch", "{}")).getBoolean("openFocus"));
        assertFalse(data(call("consumeLaunch", "{}")).getBoolean("openFocus"));
        // A new tap while running.
        controller.newIntent(tap);
        // The event for the new intent goes to the openFocus listener registered earlier, under
        // cb1.
        assertEquals("cb1", answer().getString("callbackId"));
        assertTrue(data(call("consumeLaunch", "{}")).getBoolean("openFocus"));
    }

    @Test
    public void pinAndUnpin() throws Exception {
        start();
        data(call("pin", "{}"));
        assertTrue(shadowOf(controller.get()).isLockTask());
        listen("pinChanged");
        // A pause and resume makes the plugin report pinned through the pinChanged listener.
        controller.pause().resume();
        assertTrue(data(answer()).getBoolean("pinned"));
        data(call("unpin", "{}"));
        assertFalse(shadowOf(controller.get()).isLockTask());
    }

    @Test
    public void startSessionTakesWholeEndsAtAndRejectsMissingOnes() throws Exception {
        start();
        long endsAt = now() + 30 * MINUTE;
        startSession(endsAt);
        assertEquals(endsAt, FocusStore.prefs(app).getLong("endsAt", 0));
        assertTrue(FocusStore.sessionActive(app));
        // Without endsAt the call fails with the message "Missing session".
        JSONObject missing = call("startSession", "{\"id\": \"s2\"}");
        assertFalse(missing.getBoolean("success"));
        assertEquals("Missing session", missing.getJSONObject("error").getString("message"));
        data(call("endSession", "{}"));
        assertFalse(FocusStore.sessionActive(app));
    }

    @Test
    public void leavingDuringSessionNagsAndReturnIsReported() throws Exception {
        start();
        startSession(now() + 30 * MINUTE);
        listen("focusReturn");
        leave();
        assertEquals("Come back to your focus session", title(notification(FocusStore.NOTE_REMIND)));
        assertTrue(notification(FocusStore.NOTE_REMIND).extras.getString(Notification.EXTRA_TEXT)
            .startsWith("Algebra has 30 min left."));
        // The first reminder is armed one REMIND_EVERY_MS after leaving, checked within a
        // one-second tolerance.
        assertEquals(now() + FocusStore.REMIND_EVERY_MS, alarms().peekNextScheduledAlarm().triggerAtTime, 1000);

        // Away for 90 s: the stamp is moved back, as the app reads the wall clock.
        SharedPreferences prefs = FocusStore.prefs(app);
        // Moving leftAt back 90,000 ms makes the return report exactly 90 away seconds.
        prefs.edit().putLong("leftAt", prefs.getLong("leftAt", 0) - 90_000).apply();
        comeBack();
        JSONObject back = data(answer());
        assertEquals("s1", back.getString("sessionId"));
        assertEquals(90, back.getLong("awaySeconds"));
        // Coming back cancels both the reminder notification and its pending alarm.
        assertNull(notification(FocusStore.NOTE_REMIND));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void reminderAlarmNagsWhileAwayAndStopsAtSessionEnd() throws Exception {
        start();
        startSession(now() + 30 * MINUTE);
        leave();
        NotificationManager notes = app.getSystemService(NotificationManager.class);
        // Clearing first means the assertion only sees what the fired alarm itself posts.
        notes.cancelAll();
        fireNextAlarm();
        assertEquals("Come back to your focus session", title(notification(FocusStore.NOTE_REMIND)));
        assertEquals(now() + FocusStore.REMIND_EVERY_MS, alarms().peekNextScheduledAlarm().triggerAtTime, 1000);

        // The session ends while the student is still away: the armed reminder posts nothing more.
        FocusStore.prefs(app).edit().putLong("endsAt", now() - 1).apply();
        notes.cancelAll();
        fireNextAlarm();
        assertNull(notification(FocusStore.NOTE_REMIND));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void scheduleArmsAlarmsWhoseTapOpensFocus() throws Exception {
        start();
        long at = now() + 60 * MINUTE;
        data(call("setSchedule", "{\"items\": [{\"title\": \"Biology\", \"startsAt\": " + at + "}]}"));
        // The schedule alarm is set for the item's exact startsAt.
        assertEquals(at, alarms().peekNextScheduledAlarm().triggerAtTime);
        fireNextAlarm();
        Notification n = notification(FocusStore.NOTE_SCHEDULE);
        assertEquals("Study time: Biology", title(n));
        // The notification's tap intent reopens MainActivity with the open-focus flag, joining the
        // launch path tested above.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(FocusStore.EXTRA_OPEN_FOCUS, false));
    }

    @Test
    public void bootAndUpdateRearmTheStoredPlan() throws Exception {
        start();
        long at = now() + 60 * MINUTE;
        data(call("setSchedule", "{\"items\": [{\"title\": \"Biology\", \"startsAt\": " + at + "}]}"));
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // A reboot or an update clears every alarm.
            ShadowAlarmManager.reset();
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(action, at, alarms().peekNextScheduledAlarm().triggerAtTime);
        }
    }

    @Test
    public void requestNotificationsAsksWhenNotAllowed() throws Exception {
        MainActivity activity = start();
        // A null answer shows the call is held open until the permission result comes back.
        assertNull(call("requestNotifications", "{}"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A result of 0 is PackageManager.PERMISSION_GRANTED, which completes the held call with
        // granted true.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
        assertTrue(data(answer()).getBoolean("granted"));
        // Once allowed, it answers at once.
        assertTrue(data(call("requestNotifications", "{}")).getBoolean("granted"));
    }

    @Test
    public void openAppSettingsOpensThisAppsPage() throws Exception {
        start();
        data(call("openAppSettings", "{}"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The settings page is addressed by a package: URI of this app's package name.
        assertEquals("package:com.lorvonia.app", opened.getDataString());
    }

    // --- the rules the jobs rest on -----------------------------------------

    @Test
    public void scheduleSkipsPastItemsKeepsThirtyAndReplacesTheOldPlan() throws Exception {
        start();
        // Item 0 is a minute in the past and items 1 to 39 are in the future, 40 in all, and only
        // item 0 has a title.
        StringBuilder items = new StringBuilder("[{\"title\": \"Past\", \"startsAt\": " + (now() - MINUTE) + "}");
        for (int i = 1; i < 40; i++) {
            items.append(", {\"startsAt\": ").append(now() + i * MINUTE).append('}');
        }
        data(call("setSchedule", "{\"items\": " + items + "]}"));
        // Of the first 30 items, the past one is skipped.
        assertEquals(29, alarms().getScheduledAlarms().size());
        // Empty options clear the stored plan and cancel every armed schedule alarm.
        data(call("setSchedule", "{}"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void sessionEndingBeforeTheNextReminderArmsNone() throws Exception {
        start();
        startSession(now() + 90_000);
        leave();
        // With 90 s left the text shows minutes rounded up, 1.5 becoming 2.
        assertTrue(notification(FocusStore.NOTE_REMIND).extras.getString(Notification.EXTRA_TEXT)
            .startsWith("Algebra has 2 min left."));
        // The session ends before the next reminder would be due, so no alarm is armed.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void awayTimeIgnoresScreenOffAndStopsAtSessionEnd() throws Exception {
        start();
        startSession(now() + 30 * MINUTE);
        listen("focusReturn");
        // With the screen off, leaving is not treated as going away: no reminder, no alarm and no
        // focusReturn on return.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        leave();
        assertNull(notification(FocusStore.NOTE_REMIND));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        comeBack();
        assertNull(answer());

        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        leave();
        // Left 10 min ago; the session ended 4 min ago.
        FocusStore.prefs(app).edit()
            .putLong("leftAt", now() - 10 * MINUTE).putLong("endsAt", now() - 4 * MINUTE).apply();
        comeBack();
        assertEquals(360, data(answer()).getLong("awaySeconds"));
    }
}
