/*
 * Drives TwilioAuth against the TwoFactorServer stub, which is reset before each test. The
 * register helper has the server accept a registration token before the device registers with it.
 * The tests cover four paths: approving and denying pending requests, refusing an unknown token,
 * wiping the local registration when the server no longer knows the device, and recovering after
 * codes are refused because of a skewed clock offset.
 */
package com.twilio.auth;

import android.app.Application;
import android.content.Context;

import com.twilio.auth.external.ApprovalRequestStatus;
import com.twilio.auth.external.ApprovalRequests;
import com.twilio.auth.internal.core.otp.TimeSync;
import com.zendetra.commonandroid.external.TwilioException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.server.TwoFactorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(stubs.StubRunner.class)
@Config(application = Application.class)
public class TwilioAuthTest {
    /**
     * Passing every status makes getApprovalRequests return requests in any state, not just
     * pending ones.
     */
    private static final List<ApprovalRequestStatus> ALL = Arrays.asList(ApprovalRequestStatus.values());
    /**
     * A TwilioAuth built later over this same context reads the registration stored through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private TwilioAuth auth;

    @Before
    public void setUp() {
        TwoFactorServer.reset();
        auth = new TwilioAuth(context);
    }

    private String register() {
        // Without this acceptance the server refuses the token with code -5, as the second test
        // shows.
        TwoFactorServer.acceptRegistrationToken("registration-token");
        auth.registerDevice("registration-token", "push-token");
        return auth.getDeviceId();
    }

    @Test
    public void registeredDeviceApprovesAndDeniesPendingRequests() {
        String deviceId = register();
        assertTrue(auth.isDeviceRegistered());
        auth.setPushToken("new-push-token");
        String login = TwoFactorServer.addApprovalRequest(deviceId, "Log in", Collections.singletonMap("UserDeviceIds", "5a17b0c2d3e4f601"));
        String transfer = TwoFactorServer.addApprovalRequest(deviceId, "Transfer", null);

        ApprovalRequests requests = auth.getApprovalRequests(ALL, null);
        assertEquals(2, requests.getPending().size());
        // The hidden details map given to the server comes back on the parsed request.
        assertEquals("5a17b0c2d3e4f601", requests.getApprovalRequestById(login).getHiddenDetails().get("UserDeviceIds"));
        auth.approveRequest(requests.getApprovalRequestById(login));
        auth.denyRequest(requests.getApprovalRequestById(transfer));

        assertEquals("approved", TwoFactorServer.statusOf(login));
        assertEquals("denied", TwoFactorServer.statusOf(transfer));
        // after a restart the stored master token signs the calls
        requests = new TwilioAuth(context).getApprovalRequests(ALL, null);
        assertEquals(0, requests.getPending().size());
        // getUuid returns the id that addApprovalRequest handed out.
        assertEquals(login, requests.getApproved().get(0).getUuid());
        assertTrue(requests.getDenied().get(0).isDenied());
    }

    @Test
    public void unknownRegistrationTokenIsRefused() {
        try {
            auth.registerDevice("not-given-out", null);
            fail();
        } catch (TwilioException e) {
            assertEquals(-5, e.getCode());
            assertEquals("Invalid registration token", e.getBody());
        }
        assertFalse(auth.isDeviceRegistered());
    }

    @Test
    public void deviceDeletedOnTheServerWipesTheLocalRegistration() {
        register();
        // The reset makes the server forget the registered device, so the next signed call is
        // answered as if the device were deleted.
        TwoFactorServer.reset();
        try {
            auth.getApprovalRequests(ALL, null);
            fail();
        } catch (TwilioException e) {
            assertTrue(e.isDeviceDeleted());
        }
        assertFalse(auth.isDeviceRegistered());
    }

    @Test
    public void rejectedCodesResyncTheClockWithAGenericError() {
        register();
        // a stale offset makes the server refuse the codes; the device's own clock is right
        TimeSync.syncAndCheck(TimeSync.getCorrectedTime() + 1000);
        try {
            auth.getApprovalRequests(ALL, null);
            fail();
        } catch (TwilioException e) {
            assertEquals(-5, e.getCode());
        }
        // The second call succeeds with no pending requests, which shows the failed call re-synced
        // the clock.
        assertEquals(0, auth.getApprovalRequests(ALL, null).getPending().size());
    }
}
