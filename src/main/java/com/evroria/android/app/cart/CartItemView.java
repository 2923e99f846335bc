/*
 * Row view for one cart item showing the domain name, the registration period, whois-guard on or
 * off, and the price for the whole period. init inflates the layout and binds the views in each
 * constructor, and setCartItem fills them all; updatePrices can be called again alone to refresh
 * the price.
 */
package com.evroria.android.app.cart;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evroria.android.app.R;
import com.evroria.android.model.CartItem;
import com.evroria.android.model.Money;

public class CartItemView extends LinearLayout {

    private TextView domainNameTextView;
    private TextView registrationPriceTextView;
    private TextView registrationForYearTextView;
    private TextView whoisGuardTextView;
    private CartItem cartItem;

    public CartItemView(final Context context) {
        super(context);
        init();
    }

    public CartItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CartItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
    }

    public CartItem getCartItem() {
        return cartItem;
    }

    /**
     * The item must be non-null; this is the only setter, so updatePrices can run only after it.
     */
    public void setCartItem(final CartItem cartItem) {
        this.cartItem = cartItem;
        domainNameTextView.setText(cartItem.getName());
        setYearRegistration(cartItem.getDuration());
        whoisGuardText();
        updatePrices();
    }

    /**
     * The price for the whole period is the unit price's intValue() times the duration, e.g. 12
     * for 3 years gives a Money of 36, shown after a literal "$".
     */
    public void updatePrices() {
        final Money total = new Money(Integer.valueOf(
                cartItem.getPrice().getValue().intValue() * cartItem.getDuration()));
        registrationPriceTextView.setText("$" + total.getFormattedCurrency());
    }

    private void whoisGuardText() {
        whoisGuardTextView.setText(
                cartItem.getWhoisGuard() ?
                        getResources().getString(R.string.on) :
                        getResources().getString(R.string.off));
    }

    private void setYearRegistration(final Integer duration) {
        // The duration picks the plural form and fills the count, as in the cart item dialog.
        final String years = getResources().getQuantityString(R.plurals.registered_for_years, duration, duration);
        registrationForYearTextView.setText(years);
    }

    private void init() {
        inflate(getContext(), R.layout.cart_item_view, this);
        // Blocking focus on the children keeps them from taking focus, so the row as a whole
        // receives clicks when used in a list.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); // Clickable
        domainNameTextView = findViewById(R.id.cart_item_domain_name_text_view);
        registrationPriceTextView = findViewById(R.id.cart_item_reg_price_text_view);
        registrationForYearTextView = findViewById(R.id.cart_item_registered_for_year_text_view);
        whoisGuardTextView = findViewById(R.id.cart_item_whois_text_view);
    }
}
