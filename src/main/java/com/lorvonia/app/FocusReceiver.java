package com.lorvonia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the focus alarms: the "you've left focus" reminder (with repeats)
 * and scheduled study-time notifications. Also re-arms the study schedule
 * after a device reboot or app update so reminders survive a restart.
 */
public class FocusReceiver extends BroadcastReceiver {

    /**
     * Both actions reach this receiver only through FocusStore.alarmIntent, which sets the action
     * on an explicit intent.
     */
    static final String ACTION_REMIND = "com.lorvonia.app.FOCUS_REMIND";
    static final String ACTION_SCHEDULE = "com.lorvonia.app.FOCUS_SCHEDULE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (ACTION_REMIND.equals(action)) {
            // Only nag while a session is still live and we're still away.
            if (FocusStore.sessionActive(context)
                    && FocusStore.prefs(context).getLong("leftAt", 0L) > 0) {
                FocusStore.remindAway(context);
                // Keep nudging while they stay out.
                FocusStore.scheduleReminder(context);
            }
        } else if (ACTION_SCHEDULE.equals(action)) {
            String title = intent.getStringExtra("title");
            // A schedule item stored without a title still gets a readable heading.
            String what = title == null ? "Study session" : title;
            FocusStore.notify(
                context,
                FocusStore.NOTE_SCHEDULE,
                "Study time: " + what,
                "Your focus session is starting. Tap to open Lorvonia and begin."
            );
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)
            || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // Only the study schedule is re-armed here; the away-reminder comes back only after
            // the next handleOnStop during a live session.
            FocusStore.armSchedule(context);
        }
    }
}
