/*
 * Checkout here runs over the event bus rather than direct calls. The activity subscribes between
 * onStart and onStop, and when the header's next button fires it posts CheckoutWithFundsEvent or
 * CheckoutWithStripeEvent. It also reacts to the loading, PayPal launch, card entry and
 * checkout-done events that others post. The three payment fragments share one container and are
 * switched by show and hide from the radio group, and nextButton reads that visibility to pick its
 * event. Fragments read shared values through the public getters, and a
 * TotalAmountAvailabilityEvent is posted whenever the total may have changed.
 */
package com.evroria.android.app.checkout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evroria.android.app.BaseActivity;
import com.evroria.android.app.MainActivity;
import com.evroria.android.app.R;
import com.evroria.android.event.CheckoutDoneLoadingEvent;
import com.evroria.android.event.CheckoutEvent;
import com.evroria.android.event.CheckoutLoadingEvent;
import com.evroria.android.event.CheckoutWithFundsEvent;
import com.evroria.android.event.CheckoutWithStripeEvent;
import com.evroria.android.event.CreditCardEnteredEvent;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.HeaderBackButtonEvent;
import com.evroria.android.event.HeaderNextButtonEvent;
import com.evroria.android.event.LaunchPaypalPaymentEvent;
import com.evroria.android.event.PaypalCheckoutEvent;
import com.evroria.android.event.RefreshCartEvent;
import com.evroria.android.event.StripeTokenErrorEvent;
import com.evroria.android.event.TotalAmountAvailabilityEvent;
import com.evroria.android.model.CreditCard;
import com.evroria.android.util.CartManager;
import com.evroria.android.util.Utility;
import com.squareup.otto.Subscribe;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.Locale;

/**
 * The last checkout step: pay the cart's total with account funds, PayPal or a card. Each way is
 * a fragment; this screen holds what they share (the total, the PayPal token, the card and its
 * Stripe token), starts the payment from the header's order button and, once a fragment reports
 * the payment done, empties the cart and shows the domain list.
 */
public class ChoosePaymentActivity extends BaseActivity {

    /**
     * Request code that onActivityResult matches to recognise the PayPal screen's result; results
     * with any other code are ignored there.
     */
    private static final int PAYPAL_REQUEST = 1741;
    /**
     * Placeholder publishable key; the card token endpoint is answered on this machine.
     */
    private static final String STRIPE_PUBLISHABLE_KEY = "pk_test_placeholder";

    /**
     * The three fragments are created on first launch and found again by the tags "funds",
     * "paypal" and "stripe" after recreation, so the tags must stay the same in both branches of
     * onCreate.
     */
    private Fragment fundsFragment;
    private Fragment paypalFragment;
    private Fragment stripeFragment;
    private ProgressBar progressBar;

    /**
     * Null while the cart is empty; otherwise set by updateTotal.
     */
    private String total;
    /**
     * Token id from the last LaunchPaypalPaymentEvent, readable through getPaypalToken after the
     * PayPal screen returns.
     */
    private String paypalToken;
    /**
     * Cleared when a new card is entered or a checkout asks for a reset, and set only by a
     * successful token request, so null also covers a request still in flight.
     */
    private Token stripeToken;
    /**
     * Summary of the last card entered (first and last four digits, expiry, cvc, type), replaced
     * on each new entry.
     */
    private CreditCard newCreditCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //noinspection ConstantConditions
        getSupportActionBar().hide();
        setContentView(R.layout.activity_choose_payment);

        headerView = findViewById(R.id.choose_payment_header_view);
        headerView.setTitle(getResources().getString(R.string.purchase));
        headerView.setBackButtonVisibility(true);
        headerView.setGreenButton();

        progressBar = findViewById(R.id.choose_payment_progress_bar);

        // Runs before this activity is registered on the bus in onStart; besides setting the total
        // it calls cartStatus and posts TotalAmountAvailabilityEvent.
        updateTotal();

        // After a restart the fragment manager has already restored the fragments, so adding them
        // again would put duplicates in the container.
        if (savedInstanceState == null) {
            fundsFragment = new CheckoutWithFundsFragment();
            paypalFragment = new CheckoutWithPaypalFragment();
            stripeFragment = new CheckoutWithStripeFragment();
            // commitNow attaches the fragments synchronously, so showMethod below can show and
            // hide them in its own transaction straight away.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.choose_payment_fragment_container, fundsFragment, "funds")
                    .add(R.id.choose_payment_fragment_container, paypalFragment, "paypal")
                    .add(R.id.choose_payment_fragment_container, stripeFragment, "stripe")
                    .commitNow();
        } else {
            fundsFragment = getSupportFragmentManager().findFragmentByTag("funds");
            paypalFragment = getSupportFragmentManager().findFragmentByTag("paypal");
            stripeFragment = getSupportFragmentManager().findFragmentByTag("stripe");
        }

        RadioGroup methods = findViewById(R.id.choose_payment_method_radio_group);
        methods.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showMethod(checkedId);
            }
        });
        // Applies the initial or restored selection, since the listener only fires on later
        // changes; -1 for no selection falls through to the funds fragment.
        showMethod(methods.getCheckedRadioButtonId());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so events posted while the activity is stopped, such as
        // while the PayPal screen is in front, are not delivered here.
        EventBus.getBus().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fragments listen from their onStart on, so the total is announced once they have
        // started.
        EventBus.getBus().post(new TotalAmountAvailabilityEvent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getBus().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or data-less return posts nothing, leaving the payment unstarted.
        if (requestCode == PAYPAL_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            // The PayPal fragment charges the approved payment.
            EventBus.getBus().post(new PaypalCheckoutEvent(data.getStringExtra("com.evroria.extra.payer_id")));
        }
    }

    /**
     * The cart's total as a decimal amount ("12.50"), or null while there is none.
     */
    public String getTotal() {
        return total;
    }

    public String getPaypalToken() {
        return paypalToken;
    }

    public Token getStripeToken() {
        return stripeToken;
    }

    public CreditCard getNewCreditCard() {
        return newCreditCard;
    }

    @Subscribe
    public void backHeaderButton(HeaderBackButtonEvent event) {
        // Only closes this screen; the cart is left as it is.
        finish();
    }

    /**
     * The order button pays with the way shown; PayPal has its own button.
     */
    @Subscribe
    public void nextButton(HeaderNextButtonEvent event) {
        // Exactly one fragment is visible after showMethod, so when PayPal is shown neither branch
        // matches and nothing is posted.
        if (!fundsFragment.isHidden()) {
            EventBus.getBus().post(new CheckoutWithFundsEvent());
        } else if (!stripeFragment.isHidden()) {
            EventBus.getBus().post(new CheckoutWithStripeEvent());
        }
    }

    @Subscribe
    public void checkoutLoadingEvent(CheckoutLoadingEvent event) {
        showLoading(true);
    }

    @Subscribe
    public void checkoutDoneLoadingEvent(CheckoutDoneLoadingEvent event) {
        showLoading(false);
        // A declined card needs a new token, made once the CVC is typed again.
        if (Boolean.TRUE.equals(event.isNeedResetStripeToken())) {
            stripeToken = null;
        }
    }

    @Subscribe
    public void launchPaypalPaymentEvent(LaunchPaypalPaymentEvent event) {
        // Saved before launching, so the token is still here when the result comes back through
        // onActivityResult.
        paypalToken = event.getTokenId();
        Intent intent = new Intent(this, PaypalPaymentActivity.class);
        intent.putExtra("com.evroria.extra.paypal_url", event.getPaypalUrl());
        startActivityForResult(intent, PAYPAL_REQUEST);
    }

    /**
     * The card typed in the card form: kept for saving it, and turned into a Stripe token.
     */
    @Subscribe
    public void creditCardEnteredEvent(CreditCardEnteredEvent event) {
        io.card.payment.CreditCard card = event.getCreditCard();
        String number = card.cardNumber;
        CreditCard creditCard = new CreditCard();
        // Math.min and Math.max keep substring in range for short numbers: "123" gives first4 and
        // last4 both "123", while "4242424242424242" gives "4242" and "4242".
        creditCard.setFirst4(number.substring(0, Math.min(4, number.length())));
        creditCard.setLast4(number.substring(Math.max(0, number.length() - 4)));
        creditCard.setExpMonth(String.valueOf(card.expiryMonth));
        creditCard.setExpYear(String.valueOf(card.expiryYear));
        creditCard.setCvc(card.cvv);
        creditCard.setType(Utility.getCardType(card.getCardType()));
        newCreditCard = creditCard;
        // The old token belongs to the previous card, so it is dropped before the new request.
        stripeToken = null;

        // Keeps the next button disabled until one of the callbacks below ends the loading state.
        showLoading(true);
        new Stripe(this, STRIPE_PUBLISHABLE_KEY).createToken(
                new Card(number, card.expiryMonth, card.expiryYear, card.cvv), new TokenCallback() {
                    @Override
                    public void onError(Exception error) {
                        showLoading(false);
                        EventBus.getBus().post(new StripeTokenErrorEvent());
                        // The callback can arrive after the screen has started closing; no alert
                        // is shown then.
                        if (!isFinishing()) {
                            Utility.showErrorAlert(ChoosePaymentActivity.this, error.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(Token token) {
                        showLoading(false);
                        stripeToken = token;
                    }
                });
    }

    /**
     * The payment is done: the cart is emptied and the domain list is shown from a new start.
     */
    @Subscribe
    public void checkoutEvent(CheckoutEvent event) {
        trackMixpanelEvent("Checkout " + event.getPaymentMethod());
        // Both the local cart and its stored key are cleared before the main screen starts, so it
        // opens without the paid items.
        CartManager.getManager().emptyCart(this);
        Utility.removeCartKey(this);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("com.evroria.extra.show_domain_list", true);
        // NEW_TASK with CLEAR_TASK removes every activity already in the task, so Back cannot
        // return into checkout.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Subscribe
    public void refreshCartEvent(RefreshCartEvent event) {
        updateTotal();
    }

    /**
     * The cart's total as a decimal amount; an empty cart has none, so no payment starts.
     */
    private void updateTotal() {
        if (CartManager.getManager().getCartItems().isEmpty()) {
            total = null;
        } else {
            // The value is treated as cents and split by integer division and remainder: 1250
            // gives "12.50", and 5 gives "0.05". Locale.US keeps the dot and ASCII digits whatever
            // the device locale.
            int cents = CartManager.getManager().getCartTotal(this).getValue();
            total = String.format(Locale.US, "%d.%02d", cents / 100, cents % 100);
        }
        cartStatus();
        EventBus.getBus().post(new TotalAmountAvailabilityEvent());
    }

    private void showMethod(int checkedId) {
        // Any id other than the PayPal and card buttons, including the funds button and -1, picks
        // the funds fragment.
        Fragment shown = checkedId == R.id.choose_payment_paypal_radio_button ? paypalFragment
                : checkedId == R.id.choose_payment_card_radio_button ? stripeFragment : fundsFragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : new Fragment[]{fundsFragment, paypalFragment, stripeFragment}) {
            if (fragment == shown) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
        }
        transaction.commitNow();
        // Only the PayPal way hides the next button.
        headerView.setNextButtonVisibility(shown != paypalFragment);
    }

    private void showLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        // Disabled while loading, so a second payment or token request cannot be started from the
        // header meanwhile.
        headerView.setNextButtonEnabled(!loading);
    }
}
