/*
 * Cart footer that shows the subtotal, the ICANN fee total and the grand total taken from the
 * CartManager singleton, plus a coupon button. The constructors inflate the layout and bind the
 * views; updateTotal refreshes the three amounts and the host supplies the coupon button's click
 * handler.
 */
package com.evroria.android.app.cart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evroria.android.app.R;
import com.evroria.android.util.CartManager;

public class CartFooterView extends LinearLayout {

    /**
     * Kept for resource lookups and for the CartManager calls that need a context.
     */
    private Context context;
    private TextView subtotalTextView;
    private TextView icannFeeTextView;
    private TextView totalTextView;
    private Button couponButton;

    public CartFooterView(final Context context) {
        this(context, null);
    }

    public CartFooterView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CartFooterView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setupViews();
    }

    /**
     * Reads every amount from CartManager on each call, so it has to be called again after the
     * cart changes. Subtotal and fee go through format strings, while the total gets a literal "$"
     * in front of the formatted amount.
     */
    public void updateTotal() {
        final String subtotal = context.getResources()
                .getString(R.string.subtotal, CartManager.getManager().getCartSubtotal().getFormattedCurrency());
        subtotalTextView.setText(subtotal);

        final String icannFee = context.getResources()
                .getString(R.string.icann_fee, CartManager.getManager().getIcannFeeTotal(context).getFormattedCurrency());

        icannFeeTextView.setText(icannFee);
        totalTextView.setText("$" + CartManager.getManager().getCartTotal(context).getFormattedCurrency());
    }

    /**
     * The view sets no click handler of its own; without this call the coupon button does nothing.
     */
    public void setCouponButtonOnClickListener(final View.OnClickListener onClickListener) {
        couponButton.setOnClickListener(onClickListener);
    }

    private void setupViews() {
        inflate(getContext(), R.layout.cart_footer_view, this);
        subtotalTextView = findViewById(R.id.cart_footer_subtotal_text_view);
        icannFeeTextView = findViewById(R.id.cart_footer_icann_fee_total_text_view);
        totalTextView = findViewById(R.id.cart_footer_total_text_view);

        couponButton = findViewById(R.id.cart_footer_coupon_button);

        // The coupon label is chosen once, at construction, from whether the cart has a coupon
        // then; later coupon changes do not update it.
        if (CartManager.getManager().hasCoupon()) {
            couponButton.setText("If valid, the updated price is shown before payment.");
        } else {
            couponButton.setText(R.string.coupon_code);
        }
    }

}
