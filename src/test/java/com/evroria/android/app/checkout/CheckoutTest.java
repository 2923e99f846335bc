/*
 * Walks checkout from a server-side cart through login, WHOIS contacts, the address form, registry
 * fields and the payment screen, against the stub registrar and payment servers. The cart helper
 * posts each domain to the cart API, keeps the first cart key it receives, then opens
 * CartActivity. Later steps are entered by starting their activities directly from the cart. pay
 * presses the order button, waits for the payment screen to finish and open MainActivity with the
 * domain-list extra, then reads the new domain as Registrar stores it, so the tests assert on
 * server fields. Payments.setPaid decides whether the card service accepts charges.
 */
package com.evroria.android.app.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.UpdateCartParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.app.MainActivity;
import com.evroria.android.app.R;
import com.evroria.android.app.Screens;
import com.evroria.android.app.address.AddressFormActivity;
import com.evroria.android.app.address.AddressListActivity;
import com.evroria.android.app.address.WhoisContactsActivity;
import com.evroria.android.app.cart.CartActivity;
import com.evroria.android.app.login.LoginActivity;
import com.evroria.android.app.login.LoginWebActivity;
import com.evroria.android.model.Domain;
import com.evroria.android.util.AuthManager;
import com.evroria.android.util.CartManager;
import com.evroria.android.util.UserInfoManager;
import com.evroria.android.util.Utility;

import cz.msebera.android.httpclient.Header;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Browser;
import stubs.StubRunner;
import stubs.server.Payments;
import stubs.server.Registrar;
import stubs.server.StubServer;

/**
 * Checkout from the cart: login, the addresses and WHOIS contacts, registry fields, and paying
 * with funds, PayPal or a card against the replacement servers.
 */
@RunWith(StubRunner.class)
public class CheckoutTest {

    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void loggedOutCheckoutLogsInThenAsksForTheAddress() throws Exception {
        // A plain start rather than logIn, so the cart's Next meets a logged-out user and leads to
        // LoginActivity.
        CartActivity cart = cart(Screens.start(), "mynewsite.com");
        cart.findViewById(R.id.header_next_button).performClick();
        LoginActivity login = Screens.next(cart, LoginActivity.class);
        login.findViewById(R.id.login_button).performClick();
        LoginWebActivity web = Screens.next(login, LoginWebActivity.class);
        Screens.waitFor(() -> shadowOf(web.<WebView>findViewById(R.id.login_webview)).getLastLoadedUrl() != null);
        Screens.signIn(web, Screens.USER, Screens.PASSWORD);
        // The web sign-in's result goes to LoginActivity, which then finishes and starts the
        // address list itself; the cart is never resumed.
        Screens.returnResult(login, web);
        // LoginActivity must be finishing before the activity it started next is read.
        Screens.waitFor(login::isFinishing);

        AddressListActivity list = Screens.next(login, AddressListActivity.class);
        assertTrue(AuthManager.isLoggedIn(list));
        // With -1 as the default, a missing mode extra fails the check instead of matching.
        assertEquals(AddressListActivity.CHECKOUT_MODE,
                list.getIntent().getIntExtra("com.evroria.extra.address_list_mode", -1));
        ListView rows = list.findViewById(R.id.address_list_list_view);
        Screens.waitFor(() -> rows.getCount() == 3); // the header and alice's two addresses
    }

    @Test
    public void newRegistrantAddressIsCheckedMadeOnTheServerAndOrdered() throws Exception {
        WhoisContactsActivity contacts = contacts(cart(Screens.logIn(), "mynewsite.com"));
        // Clicking the owner role's details layout opens the address list to pick the registrant.
        role(contacts, R.id.whois_contacts_owner_view, R.id.whois_contact_details_layout).performClick();
        AddressListActivity list = Screens.next(contacts, AddressListActivity.class);
        Screens.waitFor(() -> list.<ListView>findViewById(R.id.address_list_list_view).getCount() == 3);
        list.findViewById(R.id.address_list_create_new_button).performClick();
        AddressFormActivity form = Screens.next(list, AddressFormActivity.class);
        // fields and values are paired by index; the city is left out so the form's validation
        // shows first.
        int[] fields = {R.id.address_form_first_name_edit_text, R.id.address_form_last_name_edit_text,
                R.id.address_form_email_edit_text, R.id.address_form_address1_edit_text,
                R.id.address_form_state_edit_text, R.id.address_form_zip_edit_text,
                R.id.address_form_phone_number_edit_text};
        String[] values = {"Bob", "Jones", "bob@mail.example", "9 Elm Road", "OR", "97201", "5035550123"};
        for (int i = 0; i < fields.length; i++)
            form.<EditText>findViewById(fields[i]).setText(values[i]);
        EditText city = form.findViewById(R.id.address_form_city_edit_text);

        form.findViewById(R.id.header_next_button).performClick();
        // String.valueOf turns a missing error into "null", so the equality fails instead of
        // throwing.
        assertEquals("City can not be empty", String.valueOf(city.getError()));

        city.setText("Portland");
        form.findViewById(R.id.header_next_button).performClick();
        // The form's result goes to the list, and the list's result then goes to the contacts
        // screen, unwinding the stack in order.
        Screens.returnResult(list, form);
        Screens.returnResult(contacts, list);
        TextView owner = role(contacts, R.id.whois_contacts_owner_view, R.id.whois_contact_details_text_view);
        // The details start with the name line, then street, city, state and zip exactly as typed
        // above.
        assertTrue(owner.getText().toString().startsWith("Bob Jones\n9 Elm Road Portland OR 97201"));

        Map<String, String> domain = pay(next(contacts));
        // The registrant now points at the address just made on the server; billing keeps 0, the
        // value the untouched roles carry in the next test.
        assertNotEquals("0", domain.get("registrant_address_id"));
        assertEquals("0", domain.get("billing_address_id"));
    }

    @Test
    public void whoisContactsArePickedFromTheAddressListAndOrdered() throws Exception {
        WhoisContactsActivity contacts = contacts(cart(Screens.logIn(), "mynewsite.com"));
        TextView owner = role(contacts, R.id.whois_contacts_owner_view, R.id.whois_contact_details_text_view);
        // Before any pick, the owner role shows the profile address.
        assertTrue(owner.getText().toString().startsWith("Alice Smith\n1 Main Street Springfield"));
        role(contacts, R.id.whois_contacts_billing_view, R.id.whois_contact_details_layout).performClick();
        AddressListActivity list = Screens.next(contacts, AddressListActivity.class);
        ListView rows = list.findViewById(R.id.address_list_list_view);
        Screens.waitFor(() -> rows.getCount() == 3);
        rows.performItemClick(null, 0, 0); // the header row picks nothing
        // Next stays hidden while nothing is picked, which shows the header click picked nothing.
        assertEquals(View.GONE, list.findViewById(R.id.header_next_button).getVisibility());
        rows.performItemClick(null, 2, 0); // the Studio address, below the header and the profile
        list.findViewById(R.id.header_next_button).performClick();
        Screens.returnResult(contacts, list);
        TextView billing = role(contacts, R.id.whois_contacts_billing_view, R.id.whois_contact_details_text_view);
        assertTrue(billing.getText().toString().startsWith("Alice Smith\n200 Market Street San Francisco"));

        Map<String, String> domain = pay(next(contacts));
        // Only billing moved, to the Studio address's id 1; the other three roles stay 0.
        assertEquals("1", domain.get("billing_address_id"));
        assertEquals("0", domain.get("registrant_address_id"));
        assertEquals("0", domain.get("tech_address_id"));
        assertEquals("0", domain.get("admin_address_id"));
    }

    @Test
    public void registryFieldsOfAUsDomainGoWithTheOrderPaidByCard() throws Exception {
        // The card service must accept charges first; otherwise the order is refused as UNPAID, as
        // in the saved-card test.
        Payments.setPaid(true);
        // A .us domain, so the address step is followed by the registry-fields screen rather than
        // payment.
        AddressListActivity list = addresses(cart(Screens.logIn(), "mynewsite.us"));
        list.findViewById(R.id.header_next_button).performClick();
        ExtendedAttributesActivity attributes = Screens.next(list, ExtendedAttributesActivity.class);
        // Index 2 of each spinner yields the codes asserted at the end, through the spinners' item
        // lists.
        attributes.<Spinner>findViewById(R.id.extended_attributes_us_reg_nexus_spinner).setSelection(2);
        attributes.<Spinner>findViewById(R.id.extended_attributes_us_purpose_spinner).setSelection(2);
        attributes.findViewById(R.id.header_next_button).performClick();

        ChoosePaymentActivity pay = Screens.next(attributes, ChoosePaymentActivity.class);
        pay.findViewById(R.id.choose_payment_card_radio_button).performClick();
        // Two entries, the saved card and New Card, the latter at index 1 as the new-card test
        // shows.
        Screens.waitFor(() -> pay.<Spinner>findViewById(R.id.choose_payment_cc_spinner).getCount() == 2);
        // the card's charge carries the amount, so the app's total must be the server's
        Map<String, String> domain = pay(pay);
        // owner is the logged-in user name; the remaining fields are the registry values as the
        // server stored them.
        assertEquals(Screens.USER, domain.get("owner"));
        assertEquals("C21", domain.get("RegistrantNexus"));
        assertEquals("US", domain.get("RegistrantNexusCountry"));
        assertEquals("P3", domain.get("RegistrantPurpose"));
    }

    @Test
    public void fundsPayForThePickedAddressAndTheDomainIsListed() throws Exception {
        AddressListActivity list = addresses(cart(Screens.logIn(), "mynewsite.com"));
        // Row 2, below the header and the profile, is the saved address the server records as
        // address id 1.
        list.<ListView>findViewById(R.id.address_list_list_view).performItemClick(null, 2, 0);
        list.findViewById(R.id.header_next_button).performClick();
        ChoosePaymentActivity pay = Screens.next(list, ChoosePaymentActivity.class);
        TextView total = pay.findViewById(R.id.choose_payment_funds_total_amount_details_text_view);
        // The funds total is filled in only after the server answers, so it is polled for.
        Screens.waitFor(() -> "Total due: $11.16".equals(total.getText().toString()));

        pay.findViewById(R.id.header_next_button).performClick();
        MainActivity main = paid(pay);
        // The balance falls from 40.00, the amount the refusal test shows untouched, by the 11.16
        // total: 40.00 - 11.16 = 28.84.
        assertEquals("28.84", Registrar.balance(Screens.USER));
        assertEquals("1", Registrar.domain("mynewsite.com").get("address_id"));
        ListView domains = main.findViewById(R.id.list);
        // The domain list loads asynchronously; every adapter item is scanned for the new name on
        // each poll.
        Screens.waitFor(() -> {
            for (int i = 0; i < domains.getAdapter().getCount(); i++)
                if ("mynewsite.com".equals(((Domain) domains.getAdapter().getItem(i)).getName()))
                    return true;
            return false;
        });
    }

    @Test
    public void fundsBelowTheTotalAreRefusedWithTheServersMessage() throws Exception {
        // Two domains in one cart make the order total $58.96, above the $40.00 balance.
        ChoosePaymentActivity pay = payment(cart(Screens.logIn(), "mynewsite.io", "mynewsite.co"));
        pay.findViewById(R.id.header_next_button).performClick();
        // ShadowToast's latest text stays null until a toast is shown.
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Insufficient funds: the order is $58.96, the balance $40.00", ShadowToast.getTextOfLatestToast());
        // After the refusal the payment screen stays open, and the server changed neither the
        // balance nor the domains.
        assertFalse(pay.isFinishing());
        assertTrue(pay.findViewById(R.id.header_next_button).isEnabled()); // loading is over
        assertEquals("40.00", Registrar.balance(Screens.USER));
        assertNull(Registrar.domain("mynewsite.io"));
    }

    @Test
    public void payPalApprovalCompletesTheCharge() throws Exception {
        Payments.setPaid(true);
        ChoosePaymentActivity pay = payment(cart(Screens.logIn(), "mynewsite.com"));
        pay.findViewById(R.id.choose_payment_paypal_radio_button).performClick();
        pay.findViewById(R.id.choose_payment_launch_paypal_button).performClick();
        // The PayPal screen starts only after the server's token answer; peekNextStartedActivity
        // polls without consuming the intent that Screens.next reads.
        Screens.waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        PaypalPaymentActivity paypal = Screens.next(pay, PaypalPaymentActivity.class);

        WebView approval = paypal.findViewById(R.id.paypal_payment_webview);
        // The approval page is loaded from a URL carrying the token issued for this order.
        assertTrue(shadowOf(approval).getLastLoadedUrl()
                .startsWith("https://www.registrar.example/paypal/approve?token=EC-"));
        // An empty form submit is the user's approval on the stub page.
        Browser.submit(approval, Map.of());
        Screens.returnResult(pay, paypal);
        paid(pay);
        assertEquals(Screens.USER, Registrar.domain("mynewsite.com").get("owner"));
        // The balance stays 40.00 because PayPal, not funds, paid.
        assertEquals("40.00", Registrar.balance(Screens.USER));
    }

    @Test
    public void aPaymentStepRefusedInASuccessfulAnswerEndsTheLoading() throws Exception {
        ChoosePaymentActivity pay = payment(cart(Screens.logIn(), "mynewsite.com"));
        View loading = pay.findViewById(R.id.choose_payment_progress_bar);
        View order = pay.findViewById(R.id.header_next_button);
        Set<String> refused = ConcurrentHashMap.newKeySet();
        refused.addAll(List.of("/api/v1/checkout/paypal/token", "/api/v1/checkout/paypal/charge",
                "/api/v1/checkout/stripe/charge"));
        // each of these steps is refused once, with a public error in a 200
        StubServer.route("api.service.example", exchange -> {
            // remove() returns true only for the first hit of each path, so each listed step is
            // refused exactly once and reaches Registrar afterwards.
            if (refused.remove(exchange.getRequestURI().getPath()))
                StubServer.send(exchange, 200, "application/json", "{\"error_code\":3015,\"error_public\":\"Payments are paused\"}");
            else
                Registrar.handle(exchange);
        });
        try {
            pay.findViewById(R.id.choose_payment_paypal_radio_button).performClick();
            // Toasts are counted, because each refusal adds one and the running count tells the
            // three steps apart.
            int toasts = ShadowToast.shownToastCount();
            pay.findViewById(R.id.choose_payment_launch_paypal_button).performClick();
            // First launch: the token step is refused, the toast appears and loading must be
            // hidden again.
            Screens.waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(View.GONE, loading.getVisibility());

            // Second launch: the token path has already been removed from the set, so the token
            // succeeds and the PayPal screen opens.
            pay.findViewById(R.id.choose_payment_launch_paypal_button).performClick();
            Screens.waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
            PaypalPaymentActivity paypal = Screens.next(pay, PaypalPaymentActivity.class);
            Browser.submit(paypal.findViewById(R.id.paypal_payment_webview), Map.of());
            Screens.waitFor(paypal::isFinishing);
            Screens.returnTo(pay, paypal); // the result comes once the screen is started, as on a device
            // The result arrives after restart; the loading view must show while the charge
            // request is pending, then hide once its refusal toast appears.
            shadowOf(pay).receiveResult(paypal.getIntent(), shadowOf(paypal).getResultCode(), shadowOf(paypal).getResultIntent());
            assertEquals(View.VISIBLE, loading.getVisibility());
            Screens.waitFor(() -> ShadowToast.shownToastCount() > toasts + 1);
            assertEquals(View.GONE, loading.getVisibility());

            pay.findViewById(R.id.choose_payment_card_radio_button).performClick();
            Screens.waitFor(() -> pay.<Spinner>findViewById(R.id.choose_payment_cc_spinner).getCount() == 2);
            // The card charge is refused the same way: the order button is enabled again, the
            // screen stays and no domain is made.
            order.performClick();
            Screens.waitFor(() -> ShadowToast.shownToastCount() > toasts + 2);
            assertTrue(order.isEnabled());
            assertFalse(pay.isFinishing());
            assertNull(Registrar.domain("mynewsite.com"));
        } finally {
            StubServer.route("api.service.example", Registrar::handle);
        }
    }

    @Test
    public void savedCardIsRefusedWhileUnpaidThenCharged() throws Exception {
        ChoosePaymentActivity pay = payment(cart(Screens.logIn(), "mynewsite.com"));
        pay.findViewById(R.id.choose_payment_card_radio_button).performClick();
        Spinner cards = pay.findViewById(R.id.choose_payment_cc_spinner);
        Screens.waitFor(() -> cards.getCount() == 2);
        // The saved card is the first and selected entry.
        assertEquals("Visa ending in 4242", cards.getSelectedItem());

        pay.findViewById(R.id.header_next_button).performClick();
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .startsWith("Payment declined: the billing service answered UNPAID"));
        assertNull(Registrar.domain("mynewsite.com"));

        // Switching the stub to paid lets the same order go through once the alert is dismissed.
        Payments.setPaid(true);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        pay.findViewById(R.id.header_next_button).performClick();
        paid(pay);
        assertEquals(Screens.USER, Registrar.domain("mynewsite.com").get("owner"));
    }

    @Test
    public void newCardTypedInIsTokenizedAndCharged() throws Exception {
        Payments.setPaid(true);
        ChoosePaymentActivity pay = payment(cart(Screens.logIn(), "mynewsite.com"));
        pay.findViewById(R.id.choose_payment_card_radio_button).performClick();
        Spinner cards = pay.findViewById(R.id.choose_payment_cc_spinner);
        Screens.waitFor(() -> cards.getCount() == 2);
        cards.setSelection(1); // New Card
        // The card entry field shows only after New Card is picked.
        Screens.waitFor(() -> pay.findViewById(R.id.cart_entry_field).isShown());
        pay.<EditText>findViewById(R.id.card_entry_field_card_edit_text).setText("4111111111111111");
        EditText expiry = pay.findViewById(R.id.card_entry_field_exp_edit_text);
        EditText cvc = pay.findViewById(R.id.card_entry_field_cvc_edit_text);
        // an expiry whose month was deleted goes to the card service, which refuses it
        expiry.setText("/30");
        // Filling the CVC with the bad expiry in place sends the card to the card service, whose
        // refusal comes back as an alert.
        cvc.setText("123");
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your card's expiration date is not valid.",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        expiry.setText("12/30");
        cvc.setText("123");
        // A token means the card service accepted the corrected card.
        Screens.waitFor(() -> pay.getStripeToken() != null);

        pay.findViewById(R.id.header_next_button).performClick();
        paid(pay);
        assertEquals(Screens.USER, Registrar.domain("mynewsite.com").get("owner"));
    }

    /** Puts the domains in the server's cart as the search page does (POST cart), then opens the cart. */
    private static CartActivity cart(Activity from, String... domains) throws Exception {
        // Each domain is posted on its own, as a register action for one year with WhoisGuard off.
        for (String domain : domains) {
            UpdateCartParams params = new UpdateCartParams(from);
            params.setAction("register");
            params.setDomain(domain);
            params.setDuration(1);
            params.setWhoisGuard(false);
            // waitFor idles the main looper until the answer handler has set the key.
            AtomicReference<String> key = new AtomicReference<>();
            new ApiRequest(from).post("cart", params, new JsonApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // optString never returns null, so any successful answer ends the wait.
                    key.set(response.optString("cart_key"));
                }
            });
            Screens.waitFor(() -> key.get() != null);
            // A key is stored only while none is saved, so the first answer's key stays and later
            // keys are dropped.
            if (Utility.getCartKey(from) == null)
                Utility.setCartKey(from, key.get());
        }
        // The cart is started by hand from the given screen, so Screens.next can pick up the
        // intent.
        from.startActivity(new Intent(from, CartActivity.class));
        CartActivity cart = Screens.next(from, CartActivity.class);
        // CartManager fills from the server asynchronously; its item count must reach the number
        // of domains posted.
        Screens.waitFor(() -> CartManager.getManager().getCartItems().size() == domains.length);
        return cart;
    }

    /** The cart's Next, logged in. */
    private static WhoisContactsActivity contacts(CartActivity cart) {
        // The profile is awaited first, so the cart's Next runs with the user already loaded.
        Screens.waitFor(() -> UserInfoManager.getInstance().getUser() != null);
        cart.findViewById(R.id.header_next_button).performClick();
        return Screens.next(cart, WhoisContactsActivity.class);
    }

    /** The address step as the login screen opens it in checkout style. */
    private static AddressListActivity addresses(CartActivity cart) {
        // The mode extra makes the list act as the checkout step.
        cart.startActivity(new Intent(cart, AddressListActivity.class)
                .putExtra("com.evroria.extra.address_list_mode", AddressListActivity.CHECKOUT_MODE));
        AddressListActivity list = Screens.next(cart, AddressListActivity.class);
        // Three rows: the header and the two saved addresses.
        Screens.waitFor(() -> list.<ListView>findViewById(R.id.address_list_list_view).getCount() == 3);
        return list;
    }

    /** The payment screen as the address step opens it. */
    private static ChoosePaymentActivity payment(CartActivity cart) {
        cart.startActivity(new Intent(cart, ChoosePaymentActivity.class));
        return Screens.next(cart, ChoosePaymentActivity.class);
    }

    /**
     * Next on the contacts screen leads straight to payment.
     */
    private static ChoosePaymentActivity next(WhoisContactsActivity contacts) {
        contacts.findViewById(R.id.header_next_button).performClick();
        return Screens.next(contacts, ChoosePaymentActivity.class);
    }

    /** Orders with the payment picked (funds unless another is); the new domain as the server keeps it. */
    private static Map<String, String> pay(ChoosePaymentActivity pay) {
        // The first cart item's name is read before ordering, so its domain can be looked up on
        // the server afterwards.
        String name = CartManager.getManager().getCartItems().get(0).getName();
        pay.findViewById(R.id.header_next_button).performClick();
        paid(pay);
        return Registrar.domain(name);
    }

    /** Once paid, the payment screen opens the domain list. */
    private static MainActivity paid(ChoosePaymentActivity pay) {
        // The payment screen finishes once the order is paid; only then is its started
        // MainActivity read.
        Screens.waitFor(pay::isFinishing);
        MainActivity main = Screens.next(pay, MainActivity.class);
        // The extra asks MainActivity to open on the domain list; false as the default makes a
        // missing extra fail.
        assertTrue(main.getIntent().getBooleanExtra("com.evroria.extra.show_domain_list", false));
        return main;
    }

    /** A part of one WHOIS role's view on the contacts screen. */
    private static <T extends View> T role(Activity contacts, int role, int part) {
        // Every role view holds the same child ids, so the role view is found first and the part
        // is looked up inside it.
        return contacts.findViewById(role).findViewById(part);
    }
}
