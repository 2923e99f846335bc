package com.evroria.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evroria.android.app.NotificationReceiver;
import com.evroria.android.model.Domain;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Schedules the expiry reminders that NotificationReceiver shows.
 */
public final class NotificationManager {
    private static final String EXTRA_DOMAIN_NAME = "com.evroria.notification_domain_name";
    private static final String EXTRA_DOMAIN_ID = "com.evroria.notification_domain_id";
    private static final long REMINDER_BEFORE_EXPIRY = TimeUnit.DAYS.toMillis(7);

    private NotificationManager() {
    }

    /**
     * Sets one alarm per registered domain, 7 days before it expires, replacing the alarm set for
     * that domain before. A domain that expires within those 7 days is reminded at once; one that
     * has expired, or a transfer, gets none.
     */
    public static void sync(Context context, List<Domain> domains) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        for (Domain domain : domains) {
            Date expires = domain.getExpiresDate();
            if (domain.getType() != 0 || domain.getId() == null || expires == null || expires.getTime() <= now) {
                continue;
            }
            Intent intent = new Intent(context, NotificationReceiver.class);
            intent.putExtra(EXTRA_DOMAIN_NAME, domain.getName());
            intent.putExtra(EXTRA_DOMAIN_ID, domain.getId().intValue());
            PendingIntent reminder = PendingIntent.getBroadcast(context, domain.getId(), intent,
                    NotificationReceiver.getPendingIntentFlag());
            alarmManager.set(AlarmManager.RTC_WAKEUP, Math.max(expires.getTime() - REMINDER_BEFORE_EXPIRY, now), reminder);
        }
    }
}
