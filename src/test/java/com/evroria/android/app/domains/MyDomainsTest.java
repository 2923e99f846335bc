/*
 * Exercises the My domains page and the domain detail screen against the stub registrar through
 * Robolectric: the list of transfers and domains, pull to refresh, the detail switches, the WHOIS
 * contact, renewal into the cart and expiry reminders. The helpers build on one another:
 * loadedList lays the list out until its four rows exist, rows reads their visible names, open
 * taps one and waits for the detail screen, and toggle finds a detail switch by its title. Several
 * tests reroute the stub server's API host to canned answers with StubServer.route and put
 * Registrar.handle back in a finally block, because the route outlives the test.
 */
package com.evroria.android.app.domains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.evroria.android.app.MainActivity;
import com.evroria.android.app.R;
import com.evroria.android.app.Screens;
import com.evroria.android.app.address.AddressListActivity;
import com.evroria.android.app.cart.CartActivity;
import com.evroria.android.app.login.LoginActivity;
import com.evroria.android.model.CartItem;
import com.evroria.android.util.TimeAgo;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubRunner;
import stubs.server.Registrar;
import stubs.server.StubServer;

/** Issue 8: my domains and transfers, a domain's details, its switches, WHOIS contact, renew, reminders. */
@RunWith(StubRunner.class)
public class MyDomainsTest {

    /**
     * Closes whatever screens the test left open.
     */
    @After
    public void close() {
        Screens.close();
    }

    /** The names the list rows show, top to bottom. */
    private static List<String> rows(ListView list) {
        // Reads child views rather than adapter items, so it sees only rows that have been laid
        // out; call layOut or loadedList first.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(list.getChildAt(i).<TextView>findViewById(R.id.domain_list_item_domain_text_view).getText().toString());
        return names;
    }

    private static ListView loadedList(MainActivity main) {
        ListView list = main.findViewById(R.id.list);
        // Each try lays the list out again, because rows become children only once the adapter has
        // data and the list has been measured; the four rows are one transfer and three domains.
        Screens.waitFor(() -> {
            layOut(list);
            return list.getChildCount() == 4;
        });
        return list;
    }

    /** Taps the list row showing {@code name} and opens the domain's details. */
    private static DomainDetailActivity open(MainActivity main, ListView list, String name) {
        // The index among laid-out children equals the adapter position only while the list is
        // scrolled to the top, as it is after layOut.
        int position = rows(list).indexOf(name);
        list.performItemClick(list.getChildAt(position), position, position);
        DomainDetailActivity detail = Screens.next(main, DomainDetailActivity.class);
        ListView settings = detail.findViewById(R.id.domain_detail_list_view);
        // The adapter is set once the domain's settings arrive, after which callers can lay out
        // and read the rows.
        Screens.waitFor(() -> settings.getAdapter() != null);
        return detail;
    }

    /** The switch of the detail row titled {@code title}. */
    private static Switch toggle(DomainDetailActivity detail, int title) {
        ListView settings = detail.findViewById(R.id.domain_detail_list_view);
        layOut(settings);
        // Matches on the displayed title text, resolved from the string resource, rather than on
        // row position.
        String text = detail.getString(title);
        for (int i = 0; i < settings.getChildCount(); i++) {
            View row = settings.getChildAt(i);
            if (text.equals(row.<TextView>findViewById(R.id.domain_detail_list_item_title_text_view).getText().toString()))
                return row.findViewById(R.id.domain_detail_list_item_switch);
        }
        throw new AssertionError("no row " + text);
    }

    /** Pulls the list down: the gesture's end shows the spinner and hands over to the list's listener. */
    private static void pull(MainActivity main) throws ReflectiveOperationException {
        SwipeRefreshLayout swipe = main.findViewById(R.id.swiperefresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener, and
        // setRefreshing(true) from code does not call it, so the test reads the field and calls
        // onRefresh itself as a real gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Lays the list out as the window does, so its rows exist. */
    private static void layOut(ListView list) {
        // Measures at exactly 480 by 800 pixels; the list creates only as many child rows as fit
        // that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void listsTransfersThenDomainsAndReloadsOnPull() throws Exception {
        MainActivity main = Screens.logIn();
        ListView list = loadedList(main);

        // Page 0 of the pager is the My domains page, and logging in leaves it selected.
        assertEquals(0, main.<ViewPager2>findViewById(R.id.pager).getCurrentItem());
        assertEquals(List.of("alicebooks.info", "alice.com", "alicephotos.net", "alice-notes.org"), rows(list));
        // Keeps the row 1 item so the wait below can tell a reloaded item, a new object at the
        // same position, from the old one.
        Object first = list.getItemAtPosition(1);

        pull(main);
        // Compares by identity, not equality: the reload must replace the item, and the count must
        // settle back at four.
        Screens.waitFor(() -> list.getCount() == 4 && list.getItemAtPosition(1) != first);
        assertEquals("alice.com", rows(loadedList(main)).get(1));
    }

    /** The registrar answers the first GET {@code path} as given, then as itself. */
    private static void answerOnce(String path, int status, String type, String body) {
        // getAndSet returns false only on its first call, so only the first matching request gets
        // the canned answer and every later request, matching or not, reaches the registrar stub.
        AtomicBoolean answered = new AtomicBoolean();
        // Replaces the whole route for the API host, so callers must restore Registrar::handle
        // afterwards.
        StubServer.route("api.service.example", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/api/v1/" + path) && !answered.getAndSet(true))
                StubServer.send(exchange, status, type, body);
            else
                Registrar.handle(exchange);
        });
    }

    @Test
    public void pullReloadsAListLeftHalfLoadedAndStopsOnAServerErrorPage() throws Exception {
        // the first page of domains answers with an error in its body: the list stops after the transfer
        answerOnce("domain", 200, "application/json", "{\"error_code\":5000,\"error_public\":\"Try again later\"}");
        try {
            MainActivity main = Screens.logIn();
            ListView list = main.findViewById(R.id.list);
            SwipeRefreshLayout swipe = main.findViewById(R.id.swiperefresh);
            // The body's error_public text is shown as a toast even though the HTTP status was
            // 200.
            Screens.waitFor(() -> "Try again later".equals(ShadowToast.getTextOfLatestToast()));
            pull(main);
            // This pull reaches the normal registrar, so the list fills to four rows and the
            // spinner stops.
            Screens.waitFor(() -> list.getCount() == 4 && !swipe.isRefreshing());

            // This time a 500 status with an HTML body, which carries no JSON error text, so the
            // app shows its own generic message.
            answerOnce("domain", 500, "text/html", "<html><body>Internal Server Error</body></html>");
            pull(main);
            // The spinner must stop on failure as well, or this wait would never succeed.
            Screens.waitFor(() -> !swipe.isRefreshing());
            assertEquals("Could not get list of domains", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored even when an assertion fails, since the route would otherwise leak into
            // later tests.
            StubServer.route("api.service.example", Registrar::handle);
        }
    }

    @Test
    public void swipingToMyDomainsLoggedOutOpensTheLoginScreen() {
        // Starts the app without logging in.
        MainActivity main = Screens.start();
        ViewPager2 pager = main.findViewById(R.id.pager);

        // Moves to the My domains page; the 300 ms idle lets the page change and the app's
        // reaction to it run.
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);

        // The pager is sent back to page 1 and the login screen starts instead of the domain list.
        assertEquals(1, pager.getCurrentItem());
        Screens.next(main, LoginActivity.class);
    }

    @Test
    public void detailsShowExpiryAndTheSwitchesFromTheServer() throws Exception {
        MainActivity main = Screens.logIn();
        DomainDetailActivity detail = open(main, loadedList(main), "alice.com");

        // The stub stores expiry as month/day/year text; parsing it in the US locale and
        // formatting with TimeAgo.formatDate gives the text the screen should show.
        Date expires = new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(Registrar.domain("alice.com").get("expires"));
        assertEquals("alice.com", detail.<TextView>findViewById(R.id.domain_detail_domain_name_text_view).getText().toString());
        assertEquals("Expires on " + TimeAgo.formatDate(expires),
                detail.<TextView>findViewById(R.id.domain_detail_expires_text_view).getText().toString());
        // All three switches start on for this domain as the stub serves it.
        assertTrue(toggle(detail, R.string.auto_renew).isChecked());
        assertTrue(toggle(detail, R.string.registrar_lock_title).isChecked());
        assertTrue(toggle(detail, R.string.whois_guard).isChecked());
    }

    @Test
    public void switchesChangeTheDomainOnTheServerAndStayChanged() throws Exception {
        MainActivity main = Screens.logIn();
        ListView list = loadedList(main);
        // This domain starts with all three switches off, so each click below turns one on.
        DomainDetailActivity detail = open(main, list, "alicephotos.net");

        toggle(detail, R.string.auto_renew).performClick();
        // Each wait polls the stub's stored domain until the field reads "1", the value stored for
        // on.
        Screens.waitFor(() -> Registrar.domain("alicephotos.net").get("auto_renew").equals("1"));
        toggle(detail, R.string.registrar_lock_title).performClick();
        Screens.waitFor(() -> Registrar.domain("alicephotos.net").get("locked").equals("1"));
        // Turning WhoisGuard on asks for an email first; Robolectric's shadow exposes the dialog's
        // custom view, here the EditText.
        toggle(detail, R.string.whois_guard).performClick();
        AlertDialog email = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(email).getView()).setText("privacy@mail.example");
        email.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> Registrar.domain("alicephotos.net").get("whois_guard").equals("1"));

        // back to the list, which reloads; the domain opens again with the server's values
        detail.findViewById(R.id.action_bar_back_button).performClick();
        Screens.returnTo(main, detail);
        // Held so the wait after the pull can see position 2 replaced by a freshly loaded item.
        Object before = list.getItemAtPosition(2);
        pull(main);
        Screens.waitFor(() -> list.getCount() == 4 && list.getItemAtPosition(2) != before);
        // The reopened screen reads the switches from the reloaded domain, so checked switches
        // prove the server kept each change.
        DomainDetailActivity again = open(main, loadedList(main), "alicephotos.net");
        assertTrue(toggle(again, R.string.auto_renew).isChecked());
        assertTrue(toggle(again, R.string.registrar_lock_title).isChecked());
        assertTrue(toggle(again, R.string.whois_guard).isChecked());
    }

    @Test
    public void aSwitchTheUserCancelsOrTheServerRefusesGoesBack() throws Exception {
        MainActivity main = Screens.logIn();
        DomainDetailActivity detail = open(main, loadedList(main), "alicephotos.net");

        // WhoisGuard on: Cancel in the email dialog, then Ok with no email, which the server refuses
        toggle(detail, R.string.whois_guard).performClick();
        // Cancel must leave the switch off; idling the main looper runs the dialog's dismissal
        // before the check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(toggle(detail, R.string.whois_guard).isChecked());
        toggle(detail, R.string.whois_guard).performClick();
        // Ok with the email field left empty: the server refuses, and the switch returns to off
        // once the answer arrives.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> !toggle(detail, R.string.whois_guard).isChecked());

        // the server answers each change with an error body, as it does a change it refuses
        StubServer.route("api.service.example", exchange -> {
            // Only PUT requests, the ones that change a domain, get the error body; other requests
            // still reach the registrar so the screen keeps working.
            if (exchange.getRequestMethod().equals("PUT"))
                StubServer.send(exchange, 200, "application/json",
                        "{\"error_code\":4050,\"error_message\":\"Try again later\",\"error_public\":\"Try again later\"}");
            else
                Registrar.handle(exchange);
        });
        try {
            // Each click turns a switch on, and the refused change must turn it back off.
            toggle(detail, R.string.auto_renew).performClick();
            Screens.waitFor(() -> !toggle(detail, R.string.auto_renew).isChecked());
            toggle(detail, R.string.registrar_lock_title).performClick();
            Screens.waitFor(() -> !toggle(detail, R.string.registrar_lock_title).isChecked());
        } finally {
            StubServer.route("api.service.example", Registrar::handle);
        }
    }

    @Test
    public void pickingAnAddressInWhoisModeChangesTheDomainsContact() throws Exception {
        MainActivity main = Screens.logIn();
        DomainDetailActivity detail = open(main, loadedList(main), "alice.com");
        // The domain starts with contact address id 0 on the server.
        assertEquals("0", Registrar.domain("alice.com").get("address_id"));

        ListView settings = detail.findViewById(R.id.domain_detail_list_view);
        layOut(settings);
        // Row 1 of the detail list opens the address list in WHOIS mode.
        settings.performItemClick(settings.getChildAt(1), 1, 1);
        AddressListActivity addresses = Screens.next(detail, AddressListActivity.class);
        ListView rows = addresses.findViewById(R.id.address_list_list_view);
        Screens.waitFor(() -> rows.getCount() == 3); // the header and two addresses
        layOut(rows);
        // Row 2 is the second address after the header; picking it sets the domain's contact to
        // address id 1 on the server.
        rows.performItemClick(rows.getChildAt(2), 2, 2);

        Screens.waitFor(() -> Registrar.domain("alice.com").get("address_id").equals("1"));
    }

    @Test
    public void renewPutsTheRenewalInTheCart() throws Exception {
        MainActivity main = Screens.logIn();
        DomainDetailActivity detail = open(main, loadedList(main), "alicephotos.net");

        // The detail screen's main button renews the domain and opens the cart.
        detail.findViewById(R.id.domain_detail_button).performClick();
        CartActivity cart = Screens.next(detail, CartActivity.class);

        ListView lines = cart.findViewById(R.id.cart_list_view);
        Screens.waitFor(() -> lines.getCount() == 2); // the renewal and the totals
        layOut(lines);
        assertEquals("alicephotos.net",
                lines.getChildAt(0).<TextView>findViewById(R.id.cart_item_domain_name_text_view).getText().toString());
        // The cart item records the renew action for the domain.
        assertEquals("renew", ((CartItem) lines.getItemAtPosition(0)).getAction());
    }

    @Test
    public void aDomainNearExpiryIsRemindedAndTheReminderOpensTheApp() throws Exception {
        MainActivity main = Screens.logIn();
        loadedList(main);
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's shadow lists the alarms the app scheduled while the list loaded.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        // alice.com and alicephotos.net; the expired domain and the transfer get none
        assertEquals(2, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm reminder = null;
        // Picks the alarm whose PendingIntent was made with request code 102; firing it yields the
        // notification checked below.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == 102)
                reminder = alarm;
        // toDays truncates, so a trigger just under 13 days away, after the time spent since
        // scheduling, counts as 12; both values are accepted.
        long days = TimeUnit.MILLISECONDS.toDays(reminder.getTriggerAtMs() - System.currentTimeMillis());
        assertTrue("reminder in " + days + " days", days == 12 || days == 13); // 7 days before it expires

        // Firing the alarm sends its PendingIntent; idling the main looper lets the app handle it
        // and post the notification.
        alarms.fireAlarm(reminder);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("alicephotos.net is expiring in 7 days.", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The saved intent shows that tapping the notification opens MainActivity.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }
}
