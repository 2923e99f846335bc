/*
 * Shows the user's funds balance and the order total, and charges the order to funds when a
 * CheckoutWithFundsEvent arrives on the bus. It registers on the bus in onStart and unregisters in
 * onStop, so events are handled only while started. A charge posts CheckoutLoadingEvent, then
 * calls the charge endpoint. It ends with CheckoutEvent for funds plus a refresh of user data, or
 * with CheckoutDoneLoadingEvent when the response reports an error or the request fails.
 */
package com.evroria.android.app.checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.CheckoutWithFundsParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.app.R;
import com.evroria.android.event.CheckoutDoneLoadingEvent;
import com.evroria.android.event.CheckoutEvent;
import com.evroria.android.event.CheckoutLoadingEvent;
import com.evroria.android.event.CheckoutWithFundsEvent;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.TotalAmountAvailabilityEvent;
import com.evroria.android.event.UserInfoUpdateEvent;
import com.evroria.android.util.AccessTokenExpiredException;
import com.evroria.android.util.UserInfoManager;
import com.evroria.android.util.Utility;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * CheckoutWithFunds fragment
 */
public class CheckoutWithFundsFragment extends Fragment {
    /**
     * Filled from UserInfoManager on start and on every UserInfoUpdateEvent.
     */
    private TextView fundsBalance;
    private TextView totalAmountDetails;
    /**
     * Source of the order total; set in onStart, and a failed cast is only logged, leaving the
     * previous value in place.
     */
    private ChoosePaymentActivity choosePaymentActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_checkout_with_funds, container, false);
        fundsBalance = root.findViewById(R.id.choose_payment_funds_balance_text_view);
        totalAmountDetails = root.findViewById(R.id.choose_payment_funds_total_amount_details_text_view);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here pairs with unregister in onStop.
        EventBus.getBus().register(this);
        UserInfoManager.getInstance().setBalanceInfoForTextView(fundsBalance);
        try {
            choosePaymentActivity = (ChoosePaymentActivity) getActivity();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getBus().unregister(this);
    }

    @Subscribe
    public void userInfoUpdateEvent(UserInfoUpdateEvent event) {
        UserInfoManager.getInstance().setBalanceInfoForTextView(fundsBalance);
    }

    @Subscribe
    public void totalAmountAvailableEvent(TotalAmountAvailabilityEvent event) {
        // Nothing is shown until the activity has a total. A total of "12.5" shows as "12.50",
        // text that does not parse shows as 0.00, and the decimal mark follows the default locale.
        if (choosePaymentActivity.getTotal() != null) {
            double totalValue = 0.0;
            try {
                totalValue = Double.parseDouble(choosePaymentActivity.getTotal());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            totalAmountDetails.setText(getActivity().getString(R.string.checkout_fragment_total_amount)
                    + String.format("%.2f", totalValue));
        }
    }

    @Subscribe
    public void checkoutWithFundsEvent(CheckoutWithFundsEvent event) {
        try {
            checkout();
        } catch (AccessTokenExpiredException e) {
            EventBus.getBus().post(new CheckoutDoneLoadingEvent());
        }
    }

    private void checkout() throws AccessTokenExpiredException {
        // Posted before the request so the loading state is on while it runs.
        EventBus.getBus().post(new CheckoutLoadingEvent());
        String relUrl = "checkout/funds/charge";

        CheckoutWithFundsParams params = new CheckoutWithFundsParams(getActivity());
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
                    // A detached fragment posts no checkout event and skips the user data refresh.
                    if (!isAdded()) return;
                    EventBus.getBus().post(new CheckoutEvent(CheckoutEvent.PaymentMethodEvent.FUNDS));
                    // update user funds balance - Funds were taken out of the account.
                    UserInfoManager.getInstance().updateUserData();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // When detached, neither the done-loading event nor the alert is posted.
                if (!isAdded()) return;
                EventBus.getBus().post(new CheckoutDoneLoadingEvent());
                Utility.showAlert(getActivity(), getString(R.string.error), "Could not charge funds.");
            }
        });
    }
}
