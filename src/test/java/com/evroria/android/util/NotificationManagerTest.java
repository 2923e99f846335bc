package com.evroria.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.evroria.android.app.NotificationReceiver;
import com.evroria.android.model.Domain;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.StubRunner;

@RunWith(StubRunner.class)
public class NotificationManagerTest {

    private static Domain domain(int id, int type, int expiresInDays) {
        Domain domain = new Domain();
        domain.setId(id);
        domain.setType(type);
        domain.setName("d" + id + ".com");
        long expires = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(expiresInDays);
        domain.setExpires(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date(expires)));
        return domain;
    }

    @Test
    public void remindsSevenDaysBeforeEachRegisteredDomainExpires() {
        Context context = RuntimeEnvironment.getApplication();
        long before = System.currentTimeMillis();

        NotificationManager.sync(context, Arrays.asList(
                domain(11, 0, 30),   // reminder in about 23 days
                domain(12, 0, 3),    // inside the window: reminded now
                domain(13, 0, -2),   // expired: none
                domain(14, 1, 30))); // a transfer: none

        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            int id = intent.getIntExtra("com.evroria.notification_domain_id", 0);
            assertEquals(id, shadowOf(alarm.operation).getRequestCode());
            assertEquals(NotificationReceiver.class.getName(), intent.getComponent().getClassName());
            assertEquals("d" + id + ".com", intent.getStringExtra("com.evroria.notification_domain_name"));
            long days = TimeUnit.MILLISECONDS.toDays(alarm.getTriggerAtMs() - before);
            if (id == 11) {
                assertTrue("reminder " + days + " days ahead", days >= 21 && days <= 23);
            } else {
                assertEquals(12, id);
                assertTrue(alarm.getTriggerAtMs() - before < TimeUnit.MINUTES.toMillis(1));
            }
        }
    }
}
