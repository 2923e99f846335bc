/*
 * Runs the Stripe card checkout for the host payment screen. It fills a spinner with the user's
 * saved cards plus a trailing "New Card" entry, and shows the card form only when that entry is
 * picked. When a CheckoutWithStripeEvent arrives on the Otto bus, it chains four server calls: it
 * fetches a charge URL, then gets a token either for the selected saved card or by saving the new
 * card, and then charges that token. CheckoutLoadingEvent and CheckoutDoneLoadingEvent mark the
 * busy state around each step, and CheckoutEvent reports success.
 */
package com.evroria.android.app.checkout;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.bugsnag.android.Severity;
import com.evroria.android.Application;
import com.evroria.android.api.json.ErrorParser;
import com.evroria.android.api.json.GetCreditCardsParser;
import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.CheckoutWithStripeParams;
import com.evroria.android.api.request.params.GetCreditCardsParams;
import com.evroria.android.api.request.params.GetStripeTokenParams;
import com.evroria.android.api.request.params.GetStripeUrlParams;
import com.evroria.android.api.request.params.SaveNewCardParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.app.R;
import com.evroria.android.event.CheckoutDoneLoadingEvent;
import com.evroria.android.event.CheckoutEvent;
import com.evroria.android.event.CheckoutLoadingEvent;
import com.evroria.android.event.CheckoutWithStripeEvent;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.StripeTokenErrorEvent;
import com.evroria.android.model.CreditCard;
import com.evroria.android.util.AccessTokenExpiredException;
import com.evroria.android.util.Utility;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own card spinner so that picking the last entry ("New Card") reveals the card
 * entry form.
 */
public class CheckoutWithStripeFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Null until the cards request succeeds. Spinner positions 0 to size-1 map one-to-one onto
     * this list, and position size is the "New Card" entry.
     */
    private List<CreditCard> creditCards;
    private Spinner ccSpinner;
    private LinearLayout cardFormLayout;
    private CardEntryField mCardEntryField;
    /**
     * Assigned in onCreateView only when the host activity casts to ChoosePaymentActivity. It
     * supplies the total, the new card and its Stripe token.
     */
    private ChoosePaymentActivity choosePaymentActivity;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public CheckoutWithStripeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_checkout_with_stripe, container, false);

        ccSpinner = rootView.findViewById(R.id.choose_payment_cc_spinner);
        ccSpinner.setOnItemSelectedListener(this);

        cardFormLayout = rootView.findViewById(R.id.choose_payment_card_form_linear_layout);

        mCardEntryField = rootView.findViewById(R.id.cart_entry_field);

        // Starts loading the saved cards as soon as the view exists. An expired access token ends
        // the busy state instead of leaving it hanging.
        try {
            getCreditCards();
        } catch (AccessTokenExpiredException ignored) {
            EventBus.getBus().post(new CheckoutDoneLoadingEvent());
        }

        try {
            // If the host is some other activity, the cast failure is reported to Bugsnag as a
            // warning and the field keeps its previous value.
            choosePaymentActivity = (ChoosePaymentActivity)getActivity();
        } catch (ClassCastException e) {
            // Returning true from the callback lets Bugsnag send the report.
            Bugsnag.notify(e, new OnErrorCallback() {
                @Override
                public boolean onError(Event event) {
                    event.setSeverity(Severity.WARNING);
                    return true;
                }
            });
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bus events reach this fragment only between onStart and onStop, so a checkout request
        // posted while it is stopped starts no chain here.
        EventBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getBus().unregister(this);
    }

    /**
     * Entry point of the payment chain. Each later step is started from the previous step's
     * success callback.
     */
    @Subscribe
    public void checkoutWithStripeEvent(CheckoutWithStripeEvent event) {
        try {
            getStripeUrl();
        } catch (AccessTokenExpiredException ignored) {
            EventBus.getBus().post(new CheckoutDoneLoadingEvent());
        }
    }

    /**
     * A token error clears the CVC field so the user must re-enter it. The null check covers the
     * case where the view has not been created.
     */
    @Subscribe
    public void stripeTokenErrorEvent(StripeTokenErrorEvent stripeTokenErrorEvent) {
        if (mCardEntryField != null) {
            mCardEntryField.cvcFieldReset();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // With 2 saved cards, positions 0 and 1 hide the form, and position 2 ("New Card") is not
        // below the list size, so the form is shown.
        if (creditCards.size() <= position) {
            Log.v(getClass().toString(), "New card");
            cardFormLayout.setVisibility(View.VISIBLE);
        } else {
            cardFormLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Loads saved cards into the spinner. It does not post CheckoutLoadingEvent itself, but both
     * callbacks that run while the fragment is attached end the busy state.
     */
    private void getCreditCards() throws AccessTokenExpiredException {
        GetCreditCardsParams apiParams = new GetCreditCardsParams(getActivity());

        new ApiRequest(getActivity()).get("checkout/stripe/cards", apiParams,
            new JsonApiResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    // A 200 response carrying an error body is handed to the shared utility, and
                    // the spinner is left unfilled.
                    if (Utility.handleErrorFromSuccessResponse(response)) {
                        return;
                    }

                    // The response can arrive after the fragment is detached. At that point
                    // getActivity and getString can no longer be used, so the callback stops.
                    if (!isAdded()) {
                        return;
                    }

                    EventBus.getBus().post(new CheckoutDoneLoadingEvent());

                    GetCreditCardsParser parser = new GetCreditCardsParser();
                    parser.parseResponse(response);

                    creditCards = parser.getCreditCards();

                    ArrayList<String> ccArray = new ArrayList<>();

                    for (CreditCard cCard : creditCards) {
                        ccArray.add(cCard.getFriendlyName());
                    }
                    // Appended after every saved card so its index equals creditCards.size().
                    // onItemSelected and getStripeToken both rely on that index.
                    ccArray.add("New Card");

                    ArrayAdapter<String> ccDataAdapter = new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_spinner_item, ccArray);

                    ccDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    ccSpinner.setAdapter(ccDataAdapter);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);

                    if (!isAdded()) {
                        return;
                    }

                    EventBus.getBus().post(new CheckoutDoneLoadingEvent());
                    // Uses a fixed message. Server error details are not read here, unlike in the
                    // payment steps.
                    Utility.showAlert(getActivity(),getString(R.string.error),"Could not get credit cards");
                }
            });
        }

    /**
     * First payment step. A null total returns before any loading event is posted, so no busy
     * state is started.
     */
    private void getStripeUrl() throws AccessTokenExpiredException {

        if (choosePaymentActivity.getTotal() == null) {
            return;
        }

        // Marks the busy state before the request. Later steps and failures post
        // CheckoutDoneLoadingEvent to end it.
        EventBus.getBus().post(new CheckoutLoadingEvent());

        GetStripeUrlParams stripeUrlParams = new GetStripeUrlParams(getActivity());
        stripeUrlParams.setAmount(choosePaymentActivity.getTotal());

        new ApiRequest(getActivity()).post("checkout/stripe/url", stripeUrlParams,
                new JsonApiResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        if (Utility.handleErrorFromSuccessResponse(response)) {
                            EventBus.getBus().post(new CheckoutDoneLoadingEvent());
                            return;
                        }

                        if (!isAdded()) {
                            return;
                        }

                        String stripeUrl;

                        try {
                            // The chain continues only when the body has "stripe_url". Its value
                            // is passed on to the token step.
                            if (response.has("stripe_url")) {
                                stripeUrl = response.getString("stripe_url");
                                getStripeToken(stripeUrl);

                            }

                        } catch (JSONException e) {
                            // Malformed JSON is reported to Bugsnag as a warning rather than shown
                            // to the user.
                            Bugsnag.notify(e, new OnErrorCallback() {
                                @Override
                                public boolean onError(Event event) {
                                    event.setSeverity(Severity.WARNING);
                                    return true;
                                }
                            });
                        } catch (AccessTokenExpiredException ignored) {
                            // An expired token in the next step's request ends the busy state.
                            EventBus.getBus().post(new CheckoutDoneLoadingEvent());
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        super.onFailure(statusCode, headers, throwable, response);

                        if (!isAdded()) {
                            return;
                        }

                        EventBus.getBus().post(new CheckoutDoneLoadingEvent());

                        ErrorParser parser = new ErrorParser();
                        parser.parseResponse(response);

                        // Server messages take priority. The fixed text is used only when the
                        // parser yields an empty string.
                        String errorMessage = (!parser.getErrorResponseMessages().isEmpty()) ?
                                parser.getErrorResponseMessages() : "Could not get stripe charge url.";

                        Utility.showErrorAlert(getActivity(), errorMessage);
                    }
                });
    }

    /**
     * Second payment step. The spinner position at this moment decides between the saved-card
     * token request and the new-card save.
     */
    private void getStripeToken(String url) throws AccessTokenExpiredException {
        if (choosePaymentActivity.getTotal() == null) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        // Read at checkout time, so it reflects the user's latest choice rather than the selection
        // when the list loaded.
        int ccIndex = ccSpinner.getSelectedItemPosition();

        EventBus.getBus().post(new CheckoutLoadingEvent());

        // If the cards never loaded (null), or there are 3 cards and index 3 is selected, the
        // new-card path is taken and this method returns.
        if (creditCards == null || ccIndex >= creditCards.size()) {

            saveNewCardAndGetStripeToken(url);
            return;
        }

        CreditCard creditCard = creditCards.get(ccIndex);
        // The saved card, the total and the charge URL from step one all go into the token
        // request.
        GetStripeTokenParams getStripeTokenParams = new GetStripeTokenParams(getActivity());
        getStripeTokenParams.setAmount(choosePaymentActivity.getTotal());
        getStripeTokenParams.setCreditCard(creditCard);
        getStripeTokenParams.setUrl(url);

        new ApiRequest(getActivity()).post("checkout/stripe/token", getStripeTokenParams,
                new JsonApiResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        if (Utility.handleErrorFromSuccessResponse(response)) {
                            EventBus.getBus().post(new CheckoutDoneLoadingEvent());
                            return;
                        }

                        if (!isAdded()) {
                            return;
                        }

                        String token;

                        try {
                            // Only a body containing "token_id" moves on to the charge step.
                            // Otherwise the callback ends without posting another event.
                            if (response.has("token_id")) {

                                token = response.getString("token_id");

                                checkoutWithStripe(token);
                            }

                        } catch (JSONException e) {
                            Bugsnag.notify(e, new OnErrorCallback() {
                                @Override
                                public boolean onError(Event event) {
                                    event.setSeverity(Severity.WARNING);
                                    return true;
                                }
                            });
                        } catch (AccessTokenExpiredException ignored) {
                            EventBus.getBus().post(new CheckoutDoneLoadingEvent());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        super.onFailure(statusCode, headers, throwable, response);

                        if (!isAdded()) {
                            return;
                        }

                        EventBus.getBus().post(new CheckoutDoneLoadingEvent());

                        ErrorParser parser = new ErrorParser();
                        parser.parseResponse(response);

                        String errorMessage = (!parser.getErrorResponseMessages().isEmpty()) ?
                                parser.getErrorResponseMessages() : "Could not get stripe charge token.";

                        // Shown after the done-loading event, so the busy state is already cleared
                        // when the alert appears.
                        Utility.showErrorAlert(getActivity(), errorMessage);
                    }
                });
    }

    /**
     * Saves the entered card on the server and gets back a charge token in the same call. It
     * re-reads the host activity into a local variable that shadows the field.
     */
    private void saveNewCardAndGetStripeToken(String url) throws AccessTokenExpiredException {

        final ChoosePaymentActivity choosePaymentActivity = (ChoosePaymentActivity)getActivity();

        // The new card must already carry a Stripe token on the activity. Without one the user is
        // asked for the CVC and the flow stops.
        if (choosePaymentActivity.getStripeToken() == null) {

            String errorMessage = Application.getAppContext().getResources().getString(R.string.stripe_no_cvc_user_message);
            try {
                // Uses the application context, and any BadTokenException from showing the toast
                // is swallowed so the flow can still end the busy state.
                Toast toast = Toast.makeText(Application.getAppContext(), errorMessage, Toast.LENGTH_LONG);
                toast.show();
            } catch (WindowManager.BadTokenException ignored) {}

            // Passes true, the same flag the failure callback below passes when it resets the CVC
            // field.
            EventBus.getBus().post(new CheckoutDoneLoadingEvent(true));

            return;
        }

        // Each guard that stops the flow also posts CheckoutDoneLoadingEvent, so the busy state
        // started by the caller is always cleared.
        if (choosePaymentActivity.getTotal() == null) {
            EventBus.getBus().post(new CheckoutDoneLoadingEvent());
            return;
        }

        if (choosePaymentActivity.getNewCreditCard() == null) {
            EventBus.getBus().post(new CheckoutDoneLoadingEvent());
            return;
        }

        if (!isAdded()) {
            EventBus.getBus().post(new CheckoutDoneLoadingEvent());
            return;
        }

        // Posted again even though getStripeToken already posted it before calling here.
        EventBus.getBus().post(new CheckoutLoadingEvent());

        SaveNewCardParams saveNewCardParams = new SaveNewCardParams(getActivity());
        saveNewCardParams.setCreditCard(choosePaymentActivity.getNewCreditCard());
        saveNewCardParams.setAmount(choosePaymentActivity.getTotal());
        saveNewCardParams.setUrl(url);
        // Only the id of the activity's Stripe token is sent, alongside the card, amount and URL.
        saveNewCardParams.setToken(choosePaymentActivity.getStripeToken().getId());

        new ApiRequest(getActivity()).post("checkout/stripe/save_card", saveNewCardParams,
                new JsonApiResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        if (Utility.handleErrorFromSuccessResponse(response)) {
                            EventBus.getBus().post(new CheckoutDoneLoadingEvent());
                            return;
                        }

                        if (!isAdded()) {
                            return;
                        }

                        String token;

                        try {
                            if (response.has("token_id")) {

                                token = response.getString("token_id");

                                // A successful save goes straight to the charge step with the
                                // returned token.
                                checkoutWithStripe(token);
                            }

                        } catch (JSONException e) {
                            Bugsnag.notify(e, new OnErrorCallback() {
                                @Override
                                public boolean onError(Event event) {
                                    event.setSeverity(Severity.WARNING);
                                    return true;
                                }
                            });
                        } catch (AccessTokenExpiredException ignored) {
                            EventBus.getBus().post(new CheckoutDoneLoadingEvent());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        super.onFailure(statusCode, headers, throwable, response);

                        if (!isAdded()) {
                            return;
                        }

                        // Becomes true only when the server returns detailed error text. In that
                        // case the CVC field is cleared and the flag travels with the done-loading
                        // event.
                        boolean simpleError = false;

                        ErrorParser parser = new ErrorParser();
                        parser.parseResponse(response);

                        String errorMessage = Application.getAppContext().
                                getResources().
                                getString(R.string.stripe_charge_error_message);

                        // Each step refines the message. The default resource string is replaced
                        // by the general messages if non-empty, then by
                        // getErrorResponseMessages(true) if that is non-empty, then by the parsed
                        // details if those are non-empty. For example, a response whose details
                        // are non-empty ends with those details shown and simpleError set to true.
                        if (parser.getErrorResponseMessages() != null && !parser.getErrorResponseMessages().isEmpty()) {
                            errorMessage = parser.getErrorResponseMessages();
                            if (!parser.getErrorResponseMessages(true).isEmpty()) {
                                errorMessage = parser.getErrorResponseMessages(true);
                                String regularErrorMessage = parser.getParsedErrorMessageDetails();
                                if (!regularErrorMessage.isEmpty()) {
                                    simpleError = true;
                                    errorMessage = regularErrorMessage;
                                }
                            }
                        }

                        if (simpleError) {
                            // Clears the CVC so the user can retry after a detailed card error.
                            mCardEntryField.cvcFieldReset();
                        }

                        Utility.showErrorAlert(getActivity(), errorMessage);
                        // Posted after the alert and carries simpleError. Every other failure in
                        // this file posts the event without a flag.
                        EventBus.getBus().post(new CheckoutDoneLoadingEvent(simpleError));
                    }
                });

    }

    /**
     * Final step: charges the server-issued token. The amount and card were already sent in the
     * earlier steps.
     */
    private void checkoutWithStripe(String token) throws AccessTokenExpiredException {
        CheckoutWithStripeParams apiParams = new CheckoutWithStripeParams(getActivity());
        apiParams.setTokenId(token);

        new ApiRequest(getActivity()).post("checkout/stripe/charge", apiParams,
                new JsonApiResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        // A 200 response carrying an error body ends the busy state without
                        // reporting success.
                        if (Utility.handleErrorFromSuccessResponse(response)) {
                            EventBus.getBus().post(new CheckoutDoneLoadingEvent());
                            return;
                        }

                        if (!isAdded()) {
                            return;
                        }

                        // Signals a completed card payment. No CheckoutDoneLoadingEvent is posted
                        // here, so handling the rest is left to CheckoutEvent's subscribers.
                        EventBus.getBus().post(new CheckoutEvent(CheckoutEvent.PaymentMethodEvent.CC));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        super.onFailure(statusCode, headers, throwable, response);

                        if (!isAdded()) {
                            return;
                        }

                        EventBus.getBus().post(new CheckoutDoneLoadingEvent());

                        ErrorParser parser = new ErrorParser();
                        parser.parseResponse(response);

                        // As in the other steps, server messages win over the fixed fallback text.
                        String errorMessage = (!parser.getErrorResponseMessages().isEmpty()) ?
                                parser.getErrorResponseMessages() : "Could not charge stripe charge token.";

                        Utility.showErrorAlert(getActivity(), errorMessage);
                    }
                });

    }

}
