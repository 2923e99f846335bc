/*
 * Keeps a list of CartManager's items on screen and turns each user edit into a post to the cart
 * endpoint followed by refreshCart. The list is redrawn from CartManager on every onStart and on
 * each RefreshCartEvent that arrives while started. selectedItem links the tapped row to the
 * answers that come back later from CartItemDialog and DurationDialog, so it must be set before
 * either dialog reports. The coupon lives in CartManager and is applied through its own cart post.
 * Header back and next reach this screen as bus events, and next chooses between login and the
 * WHOIS contacts step.
 */
package com.evroria.android.app.cart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.OrderPreviewParams;
import com.evroria.android.api.request.params.RequestParams;
import com.evroria.android.api.request.params.UpdateCartParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.app.BaseActivity;
import com.evroria.android.app.R;
import com.evroria.android.app.address.WhoisContactsActivity;
import com.evroria.android.app.checkout.DurationDialog;
import com.evroria.android.app.login.LoginActivity;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.HeaderBackButtonEvent;
import com.evroria.android.event.HeaderNextButtonEvent;
import com.evroria.android.event.RefreshCartEvent;
import com.evroria.android.model.CartItem;
import com.evroria.android.model.User;
import com.evroria.android.util.AccessTokenExpiredException;
import com.evroria.android.util.AuthManager;
import com.evroria.android.util.CartManager;
import com.evroria.android.util.UserInfoManager;
import com.evroria.android.util.Utility;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * The cart: one row per item with its years, WhoisGuard and price, the totals and the coupon
 * below. Tapping a row offers to change the years or WhoisGuard or to remove it; each change is
 * sent to the server cart, which is then read again. Next starts the checkout.
 */
public class CartActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        CartItemDialog.CartItemDialogListener, DurationDialog.DurationDialogListener {

    /**
     * One tag serves both the item dialog and the duration dialog.
     */
    private static final String DIALOG_TAG = "cart_dialog";

    private ListView cartListView;
    private TextView emptyTextView;
    private CartFooterView cartFooterView;
    /**
     * A plain ArrayAdapter with resource 0, because getView builds CartItemView rows itself
     * instead of inflating a layout.
     */
    private ArrayAdapter<CartItem> cartAdapter;
    /**
     * The row last tapped; the dialog callbacks act on it, and they do nothing while it is null.
     */
    private CartItem selectedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //noinspection ConstantConditions
        getSupportActionBar().hide();
        setContentView(R.layout.activity_cart);

        // headerView is inherited from BaseActivity, and its buttons reach this screen as the
        // header events subscribed below.
        headerView = findViewById(R.id.cart_header_view);
        headerView.setTitle(getResources().getString(R.string.purchase));
        headerView.setBackButtonVisibility(true);
        headerView.setNextButtonTitle(getResources().getString(R.string.next));

        emptyTextView = findViewById(R.id.cart_empty_text_view);
        cartListView = findViewById(R.id.cart_list_view);
        cartListView.setOnItemClickListener(this);
        cartAdapter = new ArrayAdapter<CartItem>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused only when it is a CartItemView; otherwise a new row is
                // built.
                CartItemView view = convertView instanceof CartItemView ? (CartItemView) convertView : new CartItemView(getContext());
                view.setCartItem(getItem(position));
                return view;
            }
        };
        // The footer is added before the adapter is set, the order ListView required before API
        // 19.
        addFooter();
        cartListView.setAdapter(cartAdapter);

        // The caller may already have asked for a fresh cart (a renewal it just added).
        boolean skipRefresh = getIntent() != null && getIntent().getBooleanExtra("com.evroria.skip_cart_refresh", false);
        if (!skipRefresh) {
            CartManager.getManager().refreshCart(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The activity is on the bus only between onStart and onStop, so its subscriber methods
        // never run on a stopped screen.
        EventBus.getBus().register(this);
        // Changes made while stopped are not delivered, so the cart is drawn again here.
        showCart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getBus().unregister(this);
    }

    @Subscribe
    public void refreshCartEvent(RefreshCartEvent event) {
        showCart();
    }

    @Subscribe
    public void backHeaderButton(HeaderBackButtonEvent event) {
        finish();
    }

    @Subscribe
    public void nextButton(HeaderNextButtonEvent event) {
        // Next does nothing on an empty cart; showCart also hides the button in that case.
        if (CartManager.getManager().getCartItems().isEmpty()) {
            return;
        }
        // Logged out, the login screen (checkout style) goes on to the address step itself.
        if (!AuthManager.isLoggedIn(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            overridePendingTransition(R.anim.slide_up_modal_window, 0);
        } else {
            // Logged in, the contacts step: each WHOIS role is picked from the address list. It is
            // handed the default address its roles start with; the list fetches the others.
            Intent intent = new Intent(this, WhoisContactsActivity.class);
            User user = UserInfoManager.getInstance().getUser();
            if (user != null && user.getDefaultAddress() != null) {
                // The extra holds a one-element list and is left out when there is no default
                // address.
                intent.putParcelableArrayListExtra("com.evroria.extra.address_list_data",
                        new ArrayList<>(Collections.singletonList(user.getDefaultAddress())));
            }
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer row carries no item.
        Object item = parent.getItemAtPosition(position);
        // Taps are also ignored while finishing or after onStop, since committing a dialog
        // fragment after state is saved throws.
        if (!(item instanceof CartItem) || isFinishing() || isOnStopCalled()) {
            return;
        }
        // Kept for the dialog callbacks below, which receive only the choice and not the item.
        selectedItem = (CartItem) item;
        CartItemDialog dialog = new CartItemDialog();
        dialog.setCartItem(selectedItem);
        dialog.show(getSupportFragmentManager(), DIALOG_TAG);
    }

    @Override
    public void onOptionSelected(CartItemDialog.CartItemOptions option) {
        if (selectedItem == null) {
            return;
        }
        switch (option) {
            case REGISTRATION:
                Bundle args = new Bundle();
                // The same argument key that DomainSearchFragment uses, here carrying the item's
                // extension.
                args.putString("com.evroria.duration_zone", Utility.getTld(selectedItem.getName()));
                DurationDialog durationDialog = new DurationDialog();
                durationDialog.setArguments(args);
                durationDialog.show(getSupportFragmentManager(), DIALOG_TAG);
                break;
            case WHOIS:
                // WhoisGuard flips while the action and years stay as they are.
                updateCart(selectedItem.getAction(), selectedItem.getDuration(), !selectedItem.getWhoisGuard());
                break;
            case REMOVE:
                // Removal is the same cart post with the action "remove"; years and WhoisGuard are
                // sent unchanged.
                updateCart("remove", selectedItem.getDuration(), selectedItem.getWhoisGuard());
                break;
        }
    }

    @Override
    public void onSelectedDuration(int durationYears) {
        if (selectedItem != null) {
            // The new years replace the old ones, while the action and WhoisGuard are kept.
            updateCart(selectedItem.getAction(), durationYears, selectedItem.getWhoisGuard());
        }
    }

    /**
     * Sends the selected item again with the new values, then reads the cart again.
     */
    private void updateCart(String action, int duration, boolean whoisGuard) {
        // The domain always comes from selectedItem, so callers must have checked that it is not
        // null.
        UpdateCartParams params = new UpdateCartParams(this);
        params.setAction(action);
        params.setDomain(selectedItem.getName());
        params.setDuration(duration);
        params.setWhoisGuard(whoisGuard);
        try {
            new ApiRequest(this).post("cart", params, new JsonApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    // When the success body reports an error, handleErrorFromSuccessResponse
                    // returns true and the cart is not read again.
                    if (Utility.handleErrorFromSuccessResponse(response)) {
                        return;
                    }
                    // The cart is read again rather than the row being edited locally.
                    CartManager.getManager().refreshCart(CartActivity.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // The alert is skipped once the screen is finishing.
                    if (!isFinishing()) {
                        Utility.showErrorAlert(CartActivity.this, "Could not update the cart");
                    }
                }
            });
        } catch (AccessTokenExpiredException ignored) {
        }
    }

    private void showCart() {
        // The list is rebuilt from CartManager on every call, so it always matches what the
        // manager holds at that moment.
        cartAdapter.clear();
        cartAdapter.addAll(CartManager.getManager().getCartItems());
        boolean empty = cartAdapter.isEmpty();
        emptyTextView.setVisibility(empty ? View.VISIBLE : View.GONE);
        cartFooterView.setVisibility(empty ? View.GONE : View.VISIBLE);
        // Next and the footer appear only when there are items; otherwise the empty text shows.
        headerView.setNextButtonVisibility(!empty);
        cartFooterView.updateTotal();
        // cartStatus comes from BaseActivity.
        cartStatus();
    }

    /**
     * The footer reads the coupon state once, so it is made again after the coupon changes.
     */
    private void addFooter() {
        // The old footer is removed first so the list never holds two.
        if (cartFooterView != null) {
            cartListView.removeFooterView(cartFooterView);
        }
        cartFooterView = new CartFooterView(this);
        cartFooterView.setCouponButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askForCoupon();
            }
        });
        // Added as not selectable, so footer taps are not treated as a row; onItemClick still
        // checks the item type.
        cartListView.addFooterView(cartFooterView, null, false);
        cartFooterView.updateTotal();
    }

    private void askForCoupon() {
        final EditText couponEditText = new EditText(this);
        // An existing coupon is filled in so it can be edited or cleared.
        if (CartManager.getManager().hasCoupon()) {
            couponEditText.setText(CartManager.getManager().getCoupon());
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.coupon_code)
                .setView(couponEditText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String coupon = couponEditText.getText().toString().trim();
                        // An empty entry removes the coupon. The footer is rebuilt either way to
                        // show the new state, and only a non-empty coupon is sent to the server.
                        CartManager.getManager().setCoupon(coupon.isEmpty() ? null : coupon);
                        addFooter();
                        if (CartManager.getManager().hasCoupon()) {
                            applyCoupon();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Has the server's cart take the coupon, then reads the cart again with its discounted prices.
     * A coupon the server refuses is dropped.
     */
    private void applyCoupon() {
        RequestParams params = new RequestParams(this);
        // The stored cart key and the promo code are put on a plain RequestParams, using the key
        // names declared in UpdateCartParams and OrderPreviewParams.
        params.put(UpdateCartParams.PARAM_CART_KEY, Utility.getCartKey(this));
        params.put(OrderPreviewParams.PARAM_PROMO_CODE, CartManager.getManager().getCoupon());
        try {
            new ApiRequest(this).post("cart", params, new JsonApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    // An error in a success body leaves the coupon set and the cart not read
                    // again.
                    if (!Utility.handleErrorFromSuccessResponse(response)) {
                        CartManager.getManager().refreshCart(CartActivity.this);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // addFooter must follow setCoupon(null), since the footer reads the coupon
                    // only when it is built.
                    CartManager.getManager().setCoupon(null);
                    addFooter();
                    if (!isFinishing()) {
                        Utility.showErrorAlert(CartActivity.this, "Could not apply the coupon");
                    }
                }
            });
        } catch (AccessTokenExpiredException ignored) {
        }
    }
}
