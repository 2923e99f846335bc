package com.evroria.android.app.authy;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.ReceiveApprovalRequestsEvent;
import com.evroria.android.util.AuthyActivityListener;
import com.evroria.android.util.AuthyExecutor;
import com.twilio.auth.TwilioAuth;

/**
 * Uploads each refreshed Firebase push token to Authy, but only while the device is registered
 * there, and hands each approval-request push to the screens that are started.
 */
public class NotificationTokenService extends FirebaseMessagingService {
    private static final String TAG = NotificationTokenService.class.getSimpleName();

    private TwilioAuth twilioAuth;

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);

        // Read on each token refresh. If it is null, sendPushToken makes no call.
        twilioAuth = ((com.evroria.android.Application) getApplicationContext()).getTwilioAuth();
        // get new firebase push token and send new token to the authy server
        Log.d(TAG, "Refreshed token");
        // The token is not stored here, so a refresh arriving while unregistered is never uploaded
        // by this class.
        if (((com.evroria.android.Application) getApplicationContext()).isDeviceRegisteredInAuthy()) {
            sendPushToken(refreshedToken);
        }
    }

    /**
     * A push for an approval request carries its uuid; the request is fetched here, off the main
     * thread, and handed to the screens that are started.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        twilioAuth = ((com.evroria.android.Application) getApplicationContext()).getTwilioAuth();
        try {
            if (twilioAuth != null) {
                EventBus.getBus().post(new ReceiveApprovalRequestsEvent(twilioAuth.getRequest(message.getData().get("uuid"))));
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "Unable to get approval request", e);
        }
    }

    private void sendPushToken(final String refreshedToken) {
        new AuthyExecutor<Void>(
                new AuthyActivityListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d(TAG, "Push token uploaded");
                    }

                    @Override
                    public void onError(Exception e) {
                        // Failure is only logged, with no retry.
                        Log.d(TAG, "Unable to upload push token", e);
                    }

                }
        ) {
            @Override
            public Void executeOnBackground() {
                if (twilioAuth != null) {
                    twilioAuth.setPushToken(refreshedToken);
                }
                return null;
            }
        }.execute();
    }
}
