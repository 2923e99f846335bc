package com.evroria.android.util;

import android.content.Context;
import android.util.Log;

import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.RequestParams;
import com.evroria.android.api.request.params.UpdateCartParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.RefreshCartEvent;
import com.evroria.android.model.CartItem;
import com.evroria.android.model.Money;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cart the screens show: a copy of the server's cart (read again by refreshCart), with the
 * coupon and the extended attributes that checkout sends along.
 */
public final class CartManager {
    private static final CartManager MANAGER = new CartManager();
    /**
     * TLDs that the extended attributes screen has a form for.
     */
    private static final List<String> TLDS_WITH_EXTENDED_ATTRIBUTES = Arrays.asList("us", "eu", "nu", "uk",
            "co.uk", "me.uk", "org.uk", "com.au", "net.au", "org.au", "es", "nom.es", "com.es", "org.es", "de",
            "fr", "ca", "asia", "sg", "com.sg");

    private List<CartItem> cartItems = Collections.emptyList();
    private String coupon;
    private JSONArray extendedAttributes = new JSONArray();

    private CartManager() {
    }

    public static CartManager getManager() {
        return MANAGER;
    }

    public List<CartItem> getCartItems() {
        return cartItems;
    }

    /**
     * Each item's yearly price times its years.
     */
    public Money getCartSubtotal() {
        int cents = 0;
        for (CartItem item : cartItems) {
            cents += item.getPrice().getValue() * item.getDuration();
        }
        return new Money(cents);
    }

    /**
     * The ICANN fee for each year of each item whose TLD carries it.
     */
    public Money getIcannFeeTotal(Context context) {
        int cents = 0;
        for (CartItem item : cartItems) {
            if (Utility.hasIcannFee(context, Utility.getTld(item.getName()))) {
                cents += Utility.ICANN_FEE * item.getDuration();
            }
        }
        return new Money(cents);
    }

    public Money getCartTotal(Context context) {
        return new Money(getCartSubtotal().getValue() + getIcannFeeTotal(context).getValue());
    }

    public boolean domainInCart(String domain) {
        for (CartItem item : cartItems) {
            if (item.getName().equalsIgnoreCase(domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact match on an item's whole TLD, so "uk" does not match "example.co.uk".
     */
    public boolean containsTld(String tld) {
        for (CartItem item : cartItems) {
            if (Utility.getTld(item.getName()).equalsIgnoreCase(tld)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsTldsWithExtendedAttributes(Context context) {
        for (String tld : TLDS_WITH_EXTENDED_ATTRIBUTES) {
            if (containsTld(tld)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null when no coupon is set.
     */
    public String getCoupon() {
        return coupon;
    }

    /**
     * Null or empty text removes the coupon.
     */
    public void setCoupon(String coupon) {
        this.coupon = coupon == null || coupon.trim().isEmpty() ? null : coupon.trim();
    }

    public boolean hasCoupon() {
        return coupon != null;
    }

    /**
     * The list the extended attributes screen appends one entry per TLD to.
     */
    public JSONArray getExtendedAttributes() {
        return extendedAttributes;
    }

    public void clearExtendedAttributes() {
        extendedAttributes = new JSONArray();
    }

    /**
     * Forgets the items, coupon and extended attributes; the caller removes the cart key.
     */
    public void emptyCart(Context context) {
        cartItems = Collections.emptyList();
        coupon = null;
        clearExtendedAttributes();
    }

    /**
     * Reads the server's cart under the stored cart key, then posts RefreshCartEvent. Without a
     * cart key the cart is empty.
     */
    public void refreshCart(Context context) {
        String cartKey = Utility.getCartKey(context);
        if (cartKey == null) {
            cartItems = Collections.emptyList();
            EventBus.getBus().post(new RefreshCartEvent());
            return;
        }
        RequestParams params = new RequestParams(context);
        params.add(UpdateCartParams.PARAM_CART_KEY, cartKey);
        try {
            new ApiRequest(context).get("cart", params, new JsonApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    if (Utility.handleErrorFromSuccessResponse(response)) {
                        return;
                    }
                    try {
                        cartItems = parseItems(response.getJSONArray("items"));
                        EventBus.getBus().post(new RefreshCartEvent());
                    } catch (JSONException e) {
                        Log.e(CartManager.class.getSimpleName(), e.toString());
                    }
                }
            });
        } catch (AccessTokenExpiredException e) {
            Log.e(CartManager.class.getSimpleName(), e.toString());
        }
    }

    /**
     * Items as {"name", "action", "duration", "whois_guard", "price"}, the price being one year's.
     */
    private static List<CartItem> parseItems(JSONArray items) throws JSONException {
        List<CartItem> parsed = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            CartItem cartItem = new CartItem(item.getString(UpdateCartParams.PARAM_NAME),
                    item.getInt(UpdateCartParams.PARAM_DURATION),
                    item.getBoolean(UpdateCartParams.PARAM_WHOIS_GUARD),
                    new Money(item.getString("price")));
            // A change to the line is sent again with the action it was added with.
            cartItem.setAction(item.optString(UpdateCartParams.PARAM_ACTION, "register"));
            parsed.add(cartItem);
        }
        return parsed;
    }
}
