/*
 * Exercises pairing the device with the account and approving logins against stub servers. Each
 * test logs in through Screens and pairs the device through the menu dialog. It then creates
 * approval requests directly on TwoFactorServer, keyed by the device id the app holds, and checks
 * how the requests list, push deliveries and the web login page react. The helpers build requests,
 * open the list from the confirmed dialog, feed intents to the messaging service and read list
 * rows as "address status" strings. A test that replaces the api.service.example route puts
 * Registrar::handle back in a finally block, so later tests see the normal server.
 */
package com.evroria.android.app.authy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evroria.android.Application;
import com.evroria.android.app.MainActivity;
import com.evroria.android.app.R;
import com.evroria.android.app.Screens;
import com.evroria.android.app.login.AuthorizeLoginDialogFragment;
import com.evroria.android.app.login.LoginActivity;
import com.evroria.android.app.login.LoginWebActivity;
import com.evroria.android.util.AuthManager;
import com.evroria.android.util.Utility;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubs.StubRunner;
import stubs.server.Registrar;
import stubs.server.StubServer;
import stubs.server.TwoFactorServer;

@RunWith(StubRunner.class)
public class TwoFactorTest {

    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void setUpPairsTheDeviceWithTheAccount() throws Exception {
        // Counts the confirmation calls, so the test can show that pairing sends exactly one.
        AtomicInteger confirms = new AtomicInteger();
        // The wrapper only counts: every request still reaches Registrar.handle, so the answers
        // are unchanged.
        StubServer.route("api.service.example", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/confirmonetouchregistration"))
                confirms.incrementAndGet();
            Registrar.handle(exchange);
        });
        try {
            MainActivity main = Screens.logIn();

            OneTouchDialog dialog = Screens.registerDevice(main);

            Application app = (Application) main.getApplication();
            assertTrue(app.isDeviceRegisteredInAuthy());
            // The device id kept by the app must be the one the registrar recorded for the
            // logged-in user.
            assertEquals(app.getTwilioAuth().getDeviceId(), Registrar.oneTouchDevice(Screens.USER));
            assertEquals(main.getString(R.string.one_touch_device_confirmed),
                    dialog.requireView().<TextView>findViewById(R.id.oneTouchInstructionTextView).getText().toString());
            Thread.sleep(500); // time for a second confirmation to reach the server
            assertEquals(1, confirms.get());
        } finally {
            // Restoring the plain route keeps the counting wrapper from outliving this test, even
            // when an assertion above fails.
            StubServer.route("api.service.example", Registrar::handle);
        }
    }

    @Test
    public void loggingInAgainConfirmsTheDevicePairedBefore() throws Exception {
        MainActivity main = Screens.logIn();
        Screens.registerDevice(main).dismiss();
        // The right text button's click clears the confirmed flag, as the assertion below checks.
        main.findViewById(R.id.action_bar_right_text_button).performClick();
        assertFalse(AuthManager.isOneTouchRegistrationConfirmed(main));

        // The login is repeated on the same main screen without opening the pairing dialog, so the
        // confirmation must come from the login path alone.
        Screens.logIn(main);
        Screens.waitFor(() -> AuthManager.isOneTouchRegistrationConfirmed(main));
    }

    @Test
    public void theSetUpDialogClosedWithBackAfterTheScreenIsRecreatedOpensOnceAgain() throws Exception {
        MainActivity main = Screens.logIn();
        main.findViewById(R.id.action_bar_menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog is open before recreation, so the new instance's fragment manager restores it
        // under the same tag.
        MainActivity again = Screens.recreate(main);
        FragmentManager fragments = again.getSupportFragmentManager();
        ((OneTouchDialog) fragments.findFragmentByTag(MainActivity.class.getName())).requireDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        again.findViewById(R.id.action_bar_menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one OneTouchDialog may remain; a restored copy left next to a newly opened one
        // would make the count 2.
        assertEquals(1, fragments.getFragments().stream().filter(f -> f instanceof OneTouchDialog).count());
    }

    @Test
    public void requestsListShowsTheNewestFirstAndRefreshesOnSwipe() throws Exception {
        MainActivity main = Screens.logIn();
        Screens.registerDevice(main);
        // The request exists on the server before the list opens, so the list's first load must
        // already show it.
        request(main, "10.0.0.1");
        AuthyRequestsListActivity list = openRequests(main);
        Screens.waitFor(() -> rows(list).equals(List.of("10.0.0.1 pending")));

        // Sleeping 1100 ms puts more than a second between the two requests, which the
        // newest-first check relies on.
        Thread.sleep(1100);
        request(main, "10.0.0.2");
        // The refresh listener is called directly; see swipeDown.
        swipeDown(list.findViewById(R.id.swipeRefresh));
        Screens.waitFor(() -> rows(list).equals(List.of("10.0.0.2 pending", "10.0.0.1 pending")));
    }

    @Test
    public void approveAndDenyChangeTheRequestAtTheService() throws Exception {
        MainActivity main = Screens.logIn();
        Screens.registerDevice(main);
        String first = request(main, "10.0.0.1");
        Thread.sleep(1100);
        String second = request(main, "10.0.0.2");
        AuthyRequestsListActivity list = openRequests(main);
        Screens.waitFor(() -> rows(list).size() == 2);

        // The assertions after each click pin down which request it reached: the approve lands on
        // the second request and the deny on the first, and both are checked on the server as
        // well.
        row(list, 1).findViewById(R.id.approveLayout).performClick();
        Screens.waitFor(() -> rows(list).equals(List.of("10.0.0.1 pending", "10.0.0.2 Approved")));
        assertEquals("approved", TwoFactorServer.statusOf(second));

        row(list, 1).findViewById(R.id.denyLayout).performClick();
        Screens.waitFor(() -> rows(list).equals(List.of("10.0.0.2 Approved", "10.0.0.1 Denied")));
        assertEquals("denied", TwoFactorServer.statusOf(first));
    }

    @Test
    public void aNewPushTokenGoesToTheServiceOnceTheDeviceIsRegistered() throws Exception {
        MainActivity main = Screens.logIn();
        Screens.registerDevice(main);

        // The token arrives through the messaging service's own intent handling, as a real
        // delivery would.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "new-token"));
        String device = ((Application) main.getApplication()).getTwilioAuth().getDeviceId();
        // Polls until the server stores the new token under this device's id.
        Screens.waitFor(() -> "new-token".equals(TwoFactorServer.pushTokenOf(device)));
    }

    @Test
    public void aPushOnTheWebLoginPageAsksToApproveTheLogin() throws Exception {
        MainActivity main = Screens.logIn();
        Screens.registerDevice(main).dismiss();
        // As in the re-login test, the right text button clears the confirmed state before the
        // login flow is opened again.
        main.findViewById(R.id.action_bar_right_text_button).performClick();
        main.findViewById(R.id.action_bar_login_button).performClick();
        LoginActivity login = Screens.next(main, LoginActivity.class);
        login.findViewById(R.id.login_button).performClick();
        LoginWebActivity web = Screens.next(login, LoginWebActivity.class);

        // The request is created while the web login page is in front, so the push for it is shown
        // there.
        String approved = request(main, "10.0.0.1");
        push(web, approved).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> "approved".equals(TwoFactorServer.statusOf(approved)));

        String denied = request(main, "10.0.0.2");
        push(web, denied).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.waitFor(() -> "denied".equals(TwoFactorServer.statusOf(denied)));
    }

    /** A login attempt from the given address, for this device, as the registrar sends it. */
    private static String request(MainActivity main, String ip) {
        // The request carries the user name, the client address and the device's mobile id from
        // the content resolver; rows() shows the address.
        return TwoFactorServer.addApprovalRequest(((Application) main.getApplication()).getTwilioAuth().getDeviceId(),
                "Login", Map.of("UserName", Screens.USER, "IpAddress", ip, "UserDeviceIds", Utility.getMobileDeviceId(main.getContentResolver())));
    }

    /** The confirmed dialog's step opens the requests list. */
    private static AuthyRequestsListActivity openRequests(MainActivity main) {
        // Found under MainActivity's class name as tag, the same lookup Screens.registerDevice
        // uses, so the dialog must already show the confirmed state.
        OneTouchDialog dialog = (OneTouchDialog) main.getSupportFragmentManager().findFragmentByTag(MainActivity.class.getName());
        dialog.requireView().findViewById(R.id.oneTouchBottomLayout).performClick();
        return Screens.next(main, AuthyRequestsListActivity.class);
    }

    /** FCM hands an intent to the app's messaging service. */
    private static void deliver(Intent intent) {
        // A fresh service instance for each delivery: create() builds it and handleIntent gets the
        // intent directly, bypassing the platform's delivery.
        Robolectric.buildService(NotificationTokenService.class).create().get().handleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A push for the request while the web login page is open; returns the dialog it shows there. */
    private static AlertDialog push(LoginWebActivity web, String uuid) {
        // The uuid extra names the approval request that request() returned.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("uuid", uuid));
        FragmentManager fragments = web.getSupportFragmentManager();
        // The dialog appears asynchronously, so the fragment under LoginWebActivity's class name
        // is polled until it is an AuthorizeLoginDialogFragment.
        Screens.waitFor(() -> fragments.findFragmentByTag(LoginWebActivity.class.getName()) instanceof AuthorizeLoginDialogFragment);
        // Cast to AlertDialog so the caller can press its positive or negative button.
        return (AlertDialog) ((AuthorizeLoginDialogFragment) fragments.findFragmentByTag(LoginWebActivity.class.getName())).requireDialog();
    }

    private static View row(AuthyRequestsListActivity list, int position) {
        RecyclerView recycler = list.findViewById(R.id.approvalRequests);
        // findViewHolderForAdapterPosition returns null for a position that has no laid-out view,
        // which would throw here.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Each request row shown as "address status"; a pending row shows its buttons instead of a status. */
    private static List<String> rows(AuthyRequestsListActivity list) {
        RecyclerView recycler = list.findViewById(R.id.approvalRequests);
        List<String> rows = new ArrayList<>();
        // Only attached children are read, so rows outside the laid-out area are missing from the
        // result.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView ip = recycler.getChildAt(i).findViewById(R.id.transactionIP);
            TextView status = recycler.getChildAt(i).findViewById(R.id.transactionStatus);
            // Children without an address field are skipped.
            if (ip != null)
                rows.add(ip.getText() + " " + (status.getVisibility() == View.VISIBLE ? status.getText() : "pending"));
        }
        return rows;
    }

    /**
     * A swipe ends in the layout's refresh listener once the spinner has settled, an animation that
     * runs only as the window draws, which Robolectric does not do; so the listener is called.
     */
    private static void swipeDown(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        // If the library renames this private field, getDeclaredField throws NoSuchFieldException,
        // which the method declares.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
