/*
 * Signs in through the stub server before each test by exchanging a registrar token for an OAuth
 * access token. It then registers on the event bus so that RefreshCartEvent posts are counted. The
 * test adds two domains to the server cart with the same request the app sends, refreshes the cart
 * manager and checks its items, subtotal, ICANN fee and total. Responses arrive asynchronously and
 * are delivered on the main looper, so each request is followed by waitFor. After each test the
 * instance leaves the bus, empties the cart and logs out.
 */
package com.evroria.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evroria.android.api.json.LoginResponseParser;
import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.ExchangeTokenParams;
import com.evroria.android.api.request.params.UpdateCartParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.RefreshCartEvent;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.StubRunner;
import stubs.server.Registrar;

@RunWith(StubRunner.class)
public class CartManagerTest {
    private Context context;
    /**
     * Counts RefreshCartEvent posts. JUnit makes a new instance for each test method, so the count
     * starts at 0 in each test.
     */
    private int refreshed;
    /**
     * Set by the response callbacks and reset before each cart request. Sign-in relies on the new
     * instance's initial false.
     */
    private boolean answered;

    @Subscribe
    public void onRefreshCart(RefreshCartEvent event) {
        refreshed++;
    }

    @Before
    public void signIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        new ApiRequest(context).post("auth/exchange_token",
                new ExchangeTokenParams(Registrar.exchangeToken("alice", "Secret#123")), new JsonApiResponseHandler(false) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        LoginResponseParser parser = new LoginResponseParser();
                        parser.parseResponse(response, headers);
                        AuthManager.setOAuthTokens(context, parser.getoAuthAccessToken(), "alice");
                        answered = true;
                    }
                });
        // Registration on the bus happens only after sign-in has answered, so only cart events are
        // counted.
        waitFor(() -> answered);
        EventBus.getBus().register(this);
    }

    @After
    public void leave() {
        EventBus.getBus().unregister(this);
        CartManager.getManager().emptyCart(context);
        AuthManager.logout(context);
    }

    /**
     * Polls for at most 500 rounds of 20 ms, which is about 10 seconds of sleep, and fails the
     * test if the condition still doesn't hold after that.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Running the main looper's queued work lets the response callbacks, which set
            // answered or post events, execute on this thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer from the server", done.getAsBoolean());
    }

    /** As the TLD and domain screens add a domain: the first answer's cart key is kept. */
    private void addToCart(String domain, int years, boolean whoisGuard) throws Exception {
        UpdateCartParams params = new UpdateCartParams(context);
        params.setAction("register");
        params.setDomain(domain);
        params.setDuration(years);
        params.setWhoisGuard(whoisGuard);
        answered = false;
        new ApiRequest(context).post("cart", params, new JsonApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A second add keeps the key stored by the first one, so both domains are tracked
                // under one cart key.
                if (Utility.getCartKey(context) == null) {
                    Utility.setCartKey(context, response.optString("cart_key"));
                }
                answered = true;
            }
        });
        waitFor(() -> answered);
    }

    @Test
    public void serverCartIsShownWithSubtotalIcannFeeAndTotal() throws Exception {
        addToCart("newname.com", 2, true);
        addToCart("newname.co.uk", 1, false);

        CartManager cart = CartManager.getManager();
        cart.refreshCart(context);
        // The wait needs the count to be exactly 1, so a second refresh event posted before the
        // check would make it time out.
        waitFor(() -> refreshed == 1);

        assertEquals(2, cart.getCartItems().size());
        assertTrue(cart.getCartItems().get(0).getWhoisGuard());
        assertEquals("29.44", cart.getCartSubtotal().getFormattedCurrency());
        // .com carries the ICANN fee for each of its 2 years, .co.uk none
        assertEquals("0.36", cart.getIcannFeeTotal(context).getFormattedCurrency());
        // 29.80 is the 29.44 subtotal plus the 0.36 ICANN fee.
        assertEquals("29.80", cart.getCartTotal(context).getFormattedCurrency());
        assertTrue(cart.domainInCart("newname.com"));
        assertTrue(cart.containsTld("co.uk"));
        // containsTld matches the whole TLD, so "co.uk" is found but its suffix "uk" is not.
        assertFalse(cart.containsTld("uk"));
        assertTrue(cart.containsTldsWithExtendedAttributes(context));

        cart.emptyCart(context);
        // After emptyCart the total, fee included, comes to 0.00.
        assertEquals("0.00", cart.getCartTotal(context).getFormattedCurrency());
    }
}
