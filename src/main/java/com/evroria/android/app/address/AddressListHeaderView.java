/*
 * Inflates the address-list header layout into itself and exposes toggles for its Whois section,
 * checkout section, loading text and create-new button. Every constructor chains to the
 * three-argument one, which calls setupViews, so the view fields are set before any public method
 * runs. Clicking the create-new button posts a LaunchCreateAddressEvent on the shared event bus,
 * which AddressListActivity handles by opening the address form.
 */
package com.evroria.android.app.address;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evroria.android.app.R;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.LaunchCreateAddressEvent;

public class AddressListHeaderView extends LinearLayout {

    private LinearLayout whoisLayout;
    private LinearLayout checkoutLayout;
    private LinearLayout addressCheckoutBaseLayout;
    private TextView loadingTextView;
    private Button createNewButton;
    private static final int PADDING = 40;



    public AddressListHeaderView(Context context) {
        this(context, null);
    }

    public AddressListHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AddressListHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    public void showCheckoutView() {
        // Only the Whois section is hidden; the checkout section keeps its inflated visibility.
        whoisLayout.setVisibility(GONE);
    }

    public void hideText() {
        // Used when a Whois contact type is being chosen: hides the checkout text, relabels the
        // button and pads the base layout by 40 pixels on each side.
        checkoutLayout.setVisibility(GONE);
        createNewButton.setText(R.string.new_address);
        addressCheckoutBaseLayout.setPadding(PADDING, PADDING, PADDING, PADDING);
    }

    public void showWhoisView() {
        checkoutLayout.setVisibility(GONE);
        createNewButton.setTextColor(ContextCompat.getColor(getContext(), R.color.background_orange));
    }

    public void hideLoading() {
        loadingTextView.setVisibility(GONE);
    }

    public void showLoading() {
        loadingTextView.setVisibility(VISIBLE);
    }


    /* Private Methods */

    private void setupViews() {
        // Attaches the inflated layout to this view, so the findViewById calls below search it.
        View.inflate(getContext(), R.layout.address_list_header_view,this);

        whoisLayout = findViewById(R.id.address_whois_layout);
        checkoutLayout = findViewById(R.id.address_checkout_layout);
        addressCheckoutBaseLayout = findViewById(R.id.address_checkout_base_layout);

        loadingTextView = findViewById(R.id.address_list_loading_text_view);
        createNewButton = findViewById(R.id.address_list_create_new_button);
        createNewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header does not open the form itself; only subscribers registered on the bus
                // react to the click.
                EventBus.getBus().post(new LaunchCreateAddressEvent());
            }
        });
    }
}
