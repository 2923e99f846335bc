/*
 * Runs the PayPal checkout in two round trips. The button requests a PayPal token for the
 * activity's total and posts LaunchPaypalPaymentEvent with the returned token id and PayPal URL. A
 * later PaypalCheckoutEvent carries the payer id, which is sent with the activity's stored PayPal
 * token to the charge endpoint; success posts CheckoutEvent for PayPal. Each request posts
 * CheckoutLoadingEvent first and CheckoutDoneLoadingEvent at the end, except that a successful
 * charge ends with the checkout event instead. The fragment stays registered on the bus from
 * onActivityCreated to onDestroyView, so it also receives events while stopped.
 */
package com.evroria.android.app.checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.CheckoutWithPaypalParams;
import com.evroria.android.api.request.params.PaypalTokenParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.app.R;
import com.evroria.android.event.CheckoutDoneLoadingEvent;
import com.evroria.android.event.CheckoutEvent;
import com.evroria.android.event.CheckoutLoadingEvent;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.LaunchPaypalPaymentEvent;
import com.evroria.android.event.PaypalCheckoutEvent;
import com.evroria.android.util.AccessTokenExpiredException;
import com.evroria.android.util.Utility;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CheckoutWithPaypal fragment
 */
public class CheckoutWithPaypalFragment extends Fragment {
    /**
     * Set in onStart from the host activity; supplies the total and the stored PayPal token.
     */
    private ChoosePaymentActivity choosePaymentActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_checkout_with_paypal, container, false);
        Button launchPaypalButton = root.findViewById(R.id.choose_payment_launch_paypal_button);

        launchPaypalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    launchPaypal();
                } catch (AccessTokenExpiredException e) {
                    EventBus.getBus().post(new CheckoutDoneLoadingEvent());
                }
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration lasts until onDestroyView, so PaypalCheckoutEvent is still received while
        // the fragment is stopped.
        EventBus.getBus().register(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            choosePaymentActivity = (ChoosePaymentActivity) getActivity();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Once Paypal gives back payerId, post it to API to finish the transaction.
     */

    @Subscribe
    public void paypalCheckoutEvent(PaypalCheckoutEvent event) {
        // The payer id may be null; checkoutWithPaypal then returns without a request.
        String payerId = event.getPayerId();
        try {
            checkoutWithPaypal(payerId);
        } catch (AccessTokenExpiredException e) {
            EventBus.getBus().post(new CheckoutDoneLoadingEvent());
        }
    }

    /**
     * Requests a Paypal token for the total amount, then asks for Paypal to be launched.
     */
    private void launchPaypal() throws AccessTokenExpiredException {
        String totalAmount;
        // A detached fragment starts no request, and a null total starts none either, so no
        // loading event is posted in those cases.
        if (!isAdded()) return;
        totalAmount = choosePaymentActivity.getTotal();

        if (totalAmount != null) {
            EventBus.getBus().post(new CheckoutLoadingEvent());
            String relUrl = "checkout/paypal/token";
            PaypalTokenParams params = new PaypalTokenParams(getActivity());
            params.setAmount(totalAmount);
            new ApiRequest(getActivity()).post(relUrl, params, new JsonApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                    super.onSuccess(statusCode, headers, result);
                    if (Utility.handleErrorFromSuccessResponse(result)) {
                        EventBus.getBus().post(new CheckoutDoneLoadingEvent());
                        return;
                    } else {
                        if (!isAdded()) return;
                        // Loading ends before the launch event is posted; a missing token_id or
                        // paypal_url is passed on as null.
                        EventBus.getBus().post(new CheckoutDoneLoadingEvent());
                        try {
                            String tokenId = result.has("token_id") ? result.getString("token_id") : null;
                            String paypalUrl = result.has("paypal_url") ? result.getString("paypal_url") : null;

                            EventBus.getBus().post(new LaunchPaypalPaymentEvent(tokenId, paypalUrl));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // A detached fragment posts no done-loading event and shows no alert.
                    if (!isAdded()) return;
                    EventBus.getBus().post(new CheckoutDoneLoadingEvent());
                    Utility.showAlert(getActivity(), getString(R.string.error), "Could not get paypal token.");
                }
            });
        }
    }

    private void checkoutWithPaypal(final String payerId) throws AccessTokenExpiredException {
        // Returns silently, posting nothing, when the payer id or the stored token is missing or
        // the fragment is detached.
        if (payerId == null || choosePaymentActivity.getPaypalToken() == null || !isAdded()) {
            return;
        }

        // Loading starts only after those checks pass.
        EventBus.getBus().post(new CheckoutLoadingEvent());
        String relUrl = "checkout/paypal/charge";
        CheckoutWithPaypalParams params = new CheckoutWithPaypalParams(getActivity());
        // The token is read from the activity, not kept by this fragment.
        params.setTokenId(choosePaymentActivity.getPaypalToken());
        params.setPayerId(payerId);
        new ApiRequest(getActivity()).post(relUrl, params, new JsonApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                super.onSuccess(statusCode, headers, result);
                // A true result ends the loading state and stops handling here; no checkout event
                // is posted.
                if (Utility.handleErrorFromSuccessResponse(result)) {
                    EventBus.getBus().post(new CheckoutDoneLoadingEvent());
                    return;
                } else {
                    if (!isAdded()) return;
                    // The loading state is not ended here; only CheckoutEvent is posted.
                    EventBus.getBus().post(new CheckoutEvent(CheckoutEvent.PaymentMethodEvent.PAYPAL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A detached fragment posts no done-loading event and shows no alert.
                if (!isAdded()) return;
                EventBus.getBus().post(new CheckoutDoneLoadingEvent());
                Utility.showAlert(getActivity(), getString(R.string.error), "Could not charge paypal.");
            }
        });
    }
}
