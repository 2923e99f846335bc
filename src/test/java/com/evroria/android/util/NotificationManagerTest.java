/*
 * Builds a Domain that expires three days ahead and passes it to NotificationManager.sync. Through
 * Robolectric's ShadowAlarmManager, the test then checks that exactly one alarm was scheduled. It
 * also checks that the alarm's saved intent names the domain and that it fires within a minute of
 * the sync.
 */
package com.evroria.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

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
        // The expiry is written as a date only (MM/dd/yyyy in the US locale), so the time of day
        // is lost. A domain three days out is still well inside seven days.
        domain.setExpires(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date(expires)));
        return domain;
    }

    /** MyDomainsTest follows a reminder 7 days ahead through the app; one that close is due at once. */
    @Test
    public void remindsAtOnceWhenTheDomainExpiresWithinSevenDays() {
        Context context = RuntimeEnvironment.getApplication();
        long before = System.currentTimeMillis();

        NotificationManager.sync(context, Arrays.asList(domain(12, 0, 3)));

        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals("d12.com", shadowOf(alarms.get(0).operation).getSavedIntent()
                .getStringExtra("com.evroria.notification_domain_name"));
        // The trigger time is measured from the clock read before sync, so anything under one
        // minute counts as at once.
        assertTrue(alarms.get(0).getTriggerAtMs() - before < TimeUnit.MINUTES.toMillis(1));
    }
}
