/*
 * Turns a broadcast carrying a domain name and id into an expiry notification, shown only when the
 * user is logged in. Tapping it opens MainActivity with its parent back stack. The domain id
 * serves as the notification id, so a later notice for the same domain replaces the earlier one.
 */
package com.evroria.android.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.evroria.android.util.AuthManager;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Android 12 and later require each PendingIntent to state its mutability, so FLAG_IMMUTABLE
     * is added there. FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new
     * intent's extras.
     */
    public static int getPendingIntentFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (context == null) return;

        // The channel is created before any early return, so it exists even when nothing is
        // posted. On API 26 and later, notify needs channel "default" to exist.
        initChannels(context);

        int domainId = 0;
        String domainName = null;
        if (intent != null) {
            domainName = intent.getStringExtra("com.evroria.notification_domain_name");
            // A missing id defaults to 0, so all such notifications share id 0 and replace each
            // other.
            domainId = intent.getIntExtra("com.evroria.notification_domain_id", 0);
        }

        // Nothing is shown when the user is logged out or the intent has no domain name. The text
        // always says 7 days, whatever the intent holds.
        if (!AuthManager.isLoggedIn(context) || domainName == null) {
            return;
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "default")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Evroria")
                        .setContentText(domainName + " is expiring in 7 days.");

        Intent resultIntent = new Intent(context, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Add the parent stack of MainActivity, then the intent itself
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 means every notification shares one PendingIntent. resultIntent carries
        // no extras, so updating it changes nothing.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, getPendingIntentFlag());
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        mNotifyMgr.notify(domainId, mBuilder.build());
    }

    public void initChannels(Context context) {
        // Channels exist only from API 26 on. Creating the "default" channel again on each
        // broadcast does not add a duplicate.
        if (Build.VERSION.SDK_INT < 26) return;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel("default", "Evroria", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Evroria Domain Expiration");
        notificationManager.createNotificationChannel(channel);
    }
}
