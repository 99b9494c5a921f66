package com.lorvonia.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single source of truth for everything the Focus plugin persists: the
 * active session, pending alarms, and helpers to raise / cancel the two
 * notification kinds (away-reminder + scheduled study time).
 *
 * All state lives in one SharedPreferences file so both the plugin and the
 * alarm receiver can read it.
 */
final class FocusStore {

    private FocusStore() {}

    private static final String PREFS = "lorvonia_focus";

    static final String CHANNEL = "lorvonia_focus";
    /**
     * These ids are also the request codes for openApp, so each notification kind gets its own
     * content PendingIntent. Keep them distinct.
     */
    static final int NOTE_REMIND = 4101;
    static final int NOTE_SCHEDULE = 4102;

    // Nudge every 2 min while away.
    static final long REMIND_EVERY_MS = 2 * 60 * 1000L;

    // Extra stamped onto the launch intent when a notification brings
    // Lorvonia to the front, so the web layer can open focus mode.
    static final String EXTRA_OPEN_FOCUS = "lorvonia_open_focus";

    /**
     * The receiver and the plugin read this same file, so every key name is shared between them.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean sessionActive(Context c) {
        SharedPreferences p = prefs(c);
        // Both parts are needed: a missing sessionId, or an endsAt now or in the past (including
        // the default 0), means no session.
        return p.getString("sessionId", null) != null
            && p.getLong("endsAt", 0) > System.currentTimeMillis();
    }

    static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // This returns early once the channel exists, so editing the name or importance below does
        // not change a channel that is already installed.
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL,
            "Focus Mode",
            NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription("Study session reminders from Lorvonia");
        nm.createNotificationChannel(ch);
    }

    /** Open-the-app intent that stamps the focus flag for the web layer. */
    static PendingIntent openApp(Context c, int code) {
        Intent i = new Intent(c, MainActivity.class);
        i.setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
        );
        i.putExtra(EXTRA_OPEN_FOCUS, true);
        return PendingIntent.getActivity(
            c,
            code,
            i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    static void notify(Context c, int id, String title, String text) {
        ensureChannel(c);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(openApp(c, id));
        try {
            NotificationManagerCompat.from(c).notify(id, b.build());
        } catch (SecurityException ignored) {
            // Notifications not granted — fail silently rather than crash.
        }
    }

    static void cancel(Context c, int id) {
        NotificationManagerCompat.from(c).cancel(id);
    }

    /**
     * PendingIntents match on action, component and request code, not extras, so cancelling with a
     * null title still finds one armed with a title.
     */
    private static PendingIntent alarmIntent(Context c, String action, int code, String title) {
        Intent i = new Intent(c, FocusReceiver.class).setAction(action);
        if (title != null) i.putExtra("title", title);
        return PendingIntent.getBroadcast(
            c,
            code,
            i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    static void setAlarm(Context c, long at, PendingIntent pi) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Inexact alarm that is still allowed to fire while idle.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    }

    /** Arm (or re-arm) the next away-reminder, if the session is still running by then. */
    static void scheduleReminder(Context c) {
        long endsAt = prefs(c).getLong("endsAt", 0);
        // The chain stops itself. If endsAt is 90 s away, now + 120 s is past it and no further
        // alarm is armed.
        long next = System.currentTimeMillis() + REMIND_EVERY_MS;
        if (next < endsAt) {
            // Request code 1 is used only for the reminder. Schedule alarms use 100 and up.
            setAlarm(c, next, alarmIntent(c, FocusReceiver.ACTION_REMIND, 1, null));
        }
    }

    static void cancelReminder(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        am.cancel(alarmIntent(c, FocusReceiver.ACTION_REMIND, 1, null));
    }

    /** Post the "come back, you have N min" notification. */
    static void remindAway(Context c) {
        String title = prefs(c).getString("title", "Study session");
        long endsAt = prefs(c).getLong("endsAt", 0);
        long left = Math.max(0, endsAt - System.currentTimeMillis());
        // This rounds up to whole minutes: 61000 ms gives (61000 + 59999) / 60000 = 2, and 0 ms
        // gives 0.
        long mins = (left + 59999) / 60000;
        notify(
            c,
            NOTE_REMIND,
            "Come back to your focus session",
            title + " has " + mins + " min left. Tap to return to Lorvonia. "
                + "Calls and emergencies are always fine."
        );
    }

    /** Persist the study schedule and arm the scheduled-study alarms. */
    static void saveSchedule(Context c, JSONArray items) {
        // Cancel any previously armed schedule alarms first.
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // The cancel loop uses the previously stored count and the same 100 + i codes that
        // armSchedule used, so every slot armed last time is cleared.
        int oldCount = prefs(c).getInt("scheduleCount", 0);
        for (int i = 0; i < oldCount; i++) {
            if (am != null) am.cancel(alarmIntent(c, FocusReceiver.ACTION_SCHEDULE, 100 + i, null));
        }
        prefs(c).edit().putString("schedule", items.toString())
            .putInt("scheduleCount", Math.min(items.length(), 30)).apply();
        // apply() updates the in-memory prefs at once, so armSchedule reads the new schedule.
        armSchedule(c);
    }

    /** Re-arm scheduled-study alarms from the stored schedule (e.g. after boot). */
    static void armSchedule(Context c) {
        try {
            JSONArray items = new JSONArray(prefs(c).getString("schedule", "[]"));
            long now = System.currentTimeMillis();
            int count = Math.min(items.length(), 30);
            for (int i = 0; i < count; i++) {
                // getJSONObject throws on a non-object entry and ends the loop. Entries before it
                // stay armed.
                JSONObject item = items.getJSONObject(i);
                long at = item.optLong("startsAt", 0);
                // Past start times, and items missing startsAt (read as 0), are skipped, so a
                // reboot never fires stale alarms.
                if (at <= now) continue;
                PendingIntent pi = alarmIntent(
                    c,
                    FocusReceiver.ACTION_SCHEDULE,
                    100 + i,
                    item.optString("title", "Study session")
                );
                setAlarm(c, at, pi);
            }
        } catch (Exception ignored) {
            // Bad stored schedule — leave alarms unarmed.
        }
    }
}
