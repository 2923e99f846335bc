/*
 * Tests that request parameter objects build the expected JSON bodies. Before each test a fixed
 * token set signs in "jdoe" through AuthManager; after each one the user is logged out and the
 * cart emptied, since AuthManager and the CartManager singleton keep state from one test to the
 * next.
 */
package com.evroria.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evroria.android.api.request.params.CheckoutWithFundsParams;
import com.evroria.android.api.request.params.SignupParams;
import com.evroria.android.api.request.params.UpdateRegistrarLockParams;
import com.evroria.android.api.request.params.UpdateWhoisGuardParams;
import com.evroria.android.model.OAuthAccessToken;
import com.evroria.android.util.AuthManager;
import com.evroria.android.util.CartManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.StubRunner;

@RunWith(StubRunner.class)
public class ParamsTest {
    private Context context;

    @Before
    public void signIn() {
        context = RuntimeEnvironment.getApplication();
        OAuthAccessToken token = new OAuthAccessToken();
        token.setAccessToken("a1");
        token.setRefreshToken("r1");
        token.setXNcplAuth("n1");
        token.setExpiresIn("01/01/2099 00:00:00");
        // The params that take a context are expected to pick up "jdoe" as the username from this
        // sign-in.
        AuthManager.setOAuthTokens(context, token, "jdoe");
    }

    @After
    public void signOut() {
        AuthManager.logout(context);
        // The cart is a shared singleton, so without emptying it a coupon set in one test would
        // reach the next.
        CartManager.getManager().emptyCart(context);
    }

    @Test
    public void signupSendsTheNewAccountWithoutLogin() throws Exception {
        SignupParams params = new SignupParams();
        params.setUsername("newuser");
        params.setPassword("Secret123!");
        params.setFirstName("Jane");
        params.setLastName("Roe");
        params.setEmail("jane@example.com");

        JSONObject json = params.toJson();
        assertEquals("newuser", json.getString("username"));
        assertEquals("Secret123!", json.getString("password"));
        assertEquals("Jane", json.getString("first_name"));
        assertEquals("Roe", json.getString("last_name"));
        assertEquals("jane@example.com", json.getString("email"));
        // Signup is expected to go out without a signed-in token, unlike the lock request below.
        assertFalse(params.authTokenMandatory);
    }

    @Test
    public void domainSwitchesSendTheFlagAndTheSignedInUser() throws Exception {
        UpdateRegistrarLockParams lock = new UpdateRegistrarLockParams(context);
        lock.setLock(true);
        JSONObject lockJson = lock.toJson();
        assertEquals("jdoe", lockJson.getString("username"));
        assertTrue(lockJson.getBoolean("registrar_lock"));
        assertTrue(lock.authTokenMandatory);

        UpdateWhoisGuardParams on = new UpdateWhoisGuardParams(context);
        on.setWhoisGuard(true);
        on.setEmail("fwd@example.com");
        JSONObject onJson = on.toJson();
        assertEquals("jdoe", onJson.getString("username"));
        assertTrue(onJson.getBoolean("whois_guard"));
        assertEquals("fwd@example.com", onJson.getString("email"));

        UpdateWhoisGuardParams off = new UpdateWhoisGuardParams(context);
        off.setWhoisGuard(false);
        assertFalse(off.toJson().getBoolean("whois_guard"));
        // With the guard off, no email key is written at all, not even an empty one.
        assertFalse(off.toJson().has("email"));
    }

    @Test
    public void couponGoesWithCheckoutUntilTheCartIsEmptied() throws Exception {
        CartManager cart = CartManager.getManager();
        // Without a coupon, the checkout body has no promo_code key.
        assertFalse(new CheckoutWithFundsParams(context).toJson().has("promo_code"));

        // Surrounding spaces are expected to be trimmed, so promo_code reads "SAVE10".
        cart.setCoupon(" SAVE10 ");
        assertTrue(cart.hasCoupon());
        assertEquals("SAVE10", new CheckoutWithFundsParams(context).toJson().getString("promo_code"));

        // An empty coupon counts as no coupon.
        cart.setCoupon("");
        assertFalse(cart.hasCoupon());

        cart.setCoupon("SAVE10");
        // Emptying the cart is expected to drop the coupon as well.
        cart.emptyCart(context);
        assertFalse(new CheckoutWithFundsParams(context).toJson().has("promo_code"));
    }
}
