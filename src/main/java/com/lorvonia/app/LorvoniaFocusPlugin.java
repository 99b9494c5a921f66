package com.lorvonia.app;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Keeps students in focus mode:
 * - screen pinning (App Pinning),
 * - an away-reminder notification (with repeating nudges) whenever the
 *   session leaves the foreground,
 * - scheduled study-time notifications,
 * - lightweight session time-tracking so the web layer can show how long
 *   they actually stayed off-app,
 * - permission status (notifications / mic) and a notification permission
 *   request so the JS never has to guess what's been granted.
 */
@CapacitorPlugin(
    name = "LorvoniaFocus",
    permissions = {
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class LorvoniaFocusPlugin extends Plugin {

    // This starts false, so the first resume while already pinned still emits pinChanged.
    private boolean lastPinned = false;

    @Override
    public void load() {
        FocusStore.ensureChannel(getContext());
        // If the app was cold-launched from a focus notification, remember it
        // so consumeLaunch() can report it once the page is ready.
        checkLaunchIntent(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // Warm launch via a notification tap (app already running).
        checkLaunchIntent(intent);
    }

    private void checkLaunchIntent(Intent intent) {
        if (intent == null) return;
        if (intent.getBooleanExtra(FocusStore.EXTRA_OPEN_FOCUS, false)) {
            // Consume so re-opening from recents doesn't re-trigger.
            intent.removeExtra(FocusStore.EXTRA_OPEN_FOCUS);
            // The flag is persisted as well as sent, because on a cold launch the page may not be
            // listening yet. consumeLaunch picks it up later.
            FocusStore.prefs(getContext()).edit().putBoolean("openFocus", true).apply();
            notifyListeners("openFocus", new JSObject(), true);
        }
    }

    private boolean pinned() {
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Any lock-task state other than NONE counts as pinned.
        return am != null && am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    private boolean notificationsAllowed() {
        // Before API 33 there is no runtime notification permission, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
    }

    private boolean micAllowed() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject out = new JSObject();
        out.put("native", true);
        out.put("pinned", pinned());
        out.put("notifications", notificationsAllowed());
        out.put("microphone", micAllowed());
        out.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(out);
    }

    /** Returns (and clears) whether the app was opened from a focus notification. */
    @PluginMethod
    public void consumeLaunch(PluginCall call) {
        SharedPreferences p = FocusStore.prefs(getContext());
        boolean open = p.getBoolean("openFocus", false);
        // Read-then-remove means each notification tap is reported at most once.
        p.edit().remove("openFocus").apply();
        JSObject out = new JSObject();
        out.put("openFocus", open);
        call.resolve(out);
    }

    @PluginMethod
    public void pin(PluginCall call) {
        // startLockTask is an Activity call, so it is posted to the UI thread, and the call
        // settles there.
        getActivity().runOnUiThread(() -> {
            try {
                getActivity().startLockTask();
                call.resolve();
            } catch (Exception e) {
                call.reject("Screen pinning is not available on this phone.");
            }
        });
    }

    @PluginMethod
    public void unpin(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // Only stop lock task if we're actually pinned.
                if (pinned()) getActivity().stopLockTask();
            } catch (Exception ignored) {
            }
            // This resolves even when stopping failed or nothing was pinned.
            call.resolve();
        });
    }

    /** Start tracking a session and persist it so the alarm receiver can read it. */
    @PluginMethod
    public void startSession(PluginCall call) {
        String sessionId = call.getString("id");
        // endsAt arrives as a JS number in epoch ms (whole ones parse as Integer or Long, others as
        // Double) and is truncated by longValue().
        Object rawEndsAt = call.getData().opt("endsAt");
        Number endsAt = rawEndsAt instanceof Number ? (Number) rawEndsAt : null;
        if (sessionId == null || endsAt == null) {
            call.reject("Missing session");
            return;
        }
        // leftAt is reset so a new session never inherits an absence from the previous one.
        FocusStore.prefs(getContext()).edit()
            .putString("sessionId", sessionId)
            .putString("title", call.getString("title", "Study session"))
            .putLong("endsAt", endsAt.longValue())
            .putLong("leftAt", 0)
            .apply();
        call.resolve();
    }

    @PluginMethod
    public void endSession(PluginCall call) {
        Context c = getContext();
        // Once sessionId and endsAt are gone, sessionActive is false, so a reminder alarm that
        // still fires posts nothing.
        FocusStore.prefs(c).edit()
            .remove("sessionId").remove("endsAt").remove("leftAt")
            .apply();
        FocusStore.cancelReminder(c);
        FocusStore.cancel(c, FocusStore.NOTE_REMIND);
        call.resolve();
    }

    /**
     * Schedule study-time notifications for upcoming planned sessions so the
     * student is nudged when it's actually time to start.
     * options.items: [{ title, startsAt (ms epoch) }]
     */
    @PluginMethod
    public void setSchedule(PluginCall call) {
        // A missing items list becomes empty, which cancels all previously armed schedule alarms.
        JSArray items = call.getArray("items", new JSArray());
        FocusStore.saveSchedule(getContext(), items);
        call.resolve();
    }

    @PluginMethod
    public void requestNotifications(PluginCall call) {
        if (notificationsAllowed()) {
            JSObject out = new JSObject();
            out.put("granted", true);
            call.resolve(out);
            return;
        }
        // The callback is found by this name, so it must match the @PermissionCallback method
        // below.
        requestPermissionForAlias("notifications", call, "notificationsResult");
    }

    @PermissionCallback
    private void notificationsResult(PluginCall call) {
        JSObject out = new JSObject();
        out.put("granted", getPermissionState("notifications") == PermissionState.GRANTED);
        call.resolve(out);
    }

    /** Opens the system settings page for this app. */
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        Intent i = new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getContext().getPackageName(), null)
        );
        // NEW_TASK is required when starting an activity from a non-activity context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    // --- Away tracking + reminder scheduling -------------------------------

    @Override
    protected void handleOnStop() {
        super.handleOnStop();
        Context c = getContext();
        if (!FocusStore.sessionActive(c)) return;

        // A screen-off during a session doesn't count as leaving.
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        // This returns before leftAt is stamped, so a screen-off never starts an absence.
        if (pm != null && !pm.isInteractive()) return;

        FocusStore.prefs(c).edit()
            .putLong("leftAt", System.currentTimeMillis())
            .apply();

        // Immediate away-reminder + repeating nudges while they stay out.
        FocusStore.remindAway(c);
        // The first repeat comes REMIND_EVERY_MS after this immediate notice.
        FocusStore.scheduleReminder(c);
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        Context c = getContext();

        SharedPreferences p = FocusStore.prefs(c);
        long leftAt = p.getLong("leftAt", 0);

        // Back in view — stop nagging, clear the notification.
        FocusStore.cancelReminder(c);
        FocusStore.cancel(c, FocusStore.NOTE_REMIND);

        if (leftAt > 0) {
            // Away time is clamped to the session end. For example, leftAt 1,000,000, endsAt
            // 1,300,000 and now 2,000,000 report 300 seconds.
            long back = Math.min(System.currentTimeMillis(), p.getLong("endsAt", System.currentTimeMillis()));
            // The floor of 0 covers a clock moved backwards or an endsAt earlier than leftAt.
            long awayMs = Math.max(0, back - leftAt);
            JSObject out = new JSObject();
            out.put("sessionId", p.getString("sessionId", null));
            out.put("awaySeconds", awayMs / 1000);
            // leftAt is cleared before the event is sent, so each absence is reported once.
            p.edit().putLong("leftAt", 0).apply();
            notifyListeners("focusReturn", out, true);
        }

        // Report a pin-state change so the UI can update if the pin state
        // changed while the app was away.
        boolean pinnedNow = pinned();
        if (pinnedNow != lastPinned) {
            lastPinned = pinnedNow;
            JSObject out = new JSObject();
            out.put("pinned", pinnedNow);
            notifyListeners("pinChanged", out, true);
        }
    }
}
