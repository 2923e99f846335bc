/*
 * Shows a dialog listing registration durations and their prices for the domain zone named in the
 * arguments. onCreateView first fills the list with placeholder rows, starts the
 * "prices/register/<zone>" request and positions the window. The response handler builds one
 * priced row per duration key the zone allows and stores that adapter in arrayAdapter. onItemClick
 * needs arrayAdapter, so clicks are ignored until prices have loaded. The zone helpers decide the
 * placeholder count, which response keys become rows and how a click is reported.
 */
package com.evroria.android.app.checkout;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.RequestParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.app.R;
import com.evroria.android.model.Money;
import com.evroria.android.model.Price;
import com.evroria.android.util.AccessTokenExpiredException;
import com.evroria.android.util.Utility;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *     A {@link DialogFragment} to display a list of registration duration options for a
 *     given product.
 * </p>
 * <p>
 *     To be told which duration a user picked, the {@link Context} this dialog is attached to
 *     must implement {@link DurationDialogListener}.
 * </p>
 *
 * <p>
 *     A com.evroria.duration_zone key must be set in the {@link Bundle} of this dialog fragment.
 *     The value shall indicate which domain zone to get duration prices for (i.e. "com","us","it").
 * </p>
 *
 * <p>
 *     After drawing this dialog, it is centered vertically and moved up by a density-scaled offset.
 * </p>
 */
public class DurationDialog extends DialogFragment implements ListView.OnItemClickListener {

    /**
     * Durations in years; each one is also the string key looked up in the zone's price object,
     * such as "10" or "1".
     */
    private static final int TEN_YEARS = 10;
    private static final int FIVE_YEARS = 5;
    private static final int THREE_YEARS = 3;
    private static final int TWO_YEARS = 2;
    private static final int ONE_YEAR = 1;


    /**
     * Offset in density-independent units, turned into pixels in updatePosition.
     */
    private static final int MOVED_UP_OFFSET = -20;

    /**
     * Set in onAttach and used to build adapters, send the request, read display metrics and
     * receive the picked duration.
     */
    private Context mActivity;
    private ListView durationListView;
    private String zone;
    private boolean loaded = false;
    private DurationDialogArrayAdapter arrayAdapter;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // requestFeature must run before content is added to the window, which is why it is done
        // here rather than in onCreateView.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        try {
            Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (NullPointerException exception) {
            // A missing window is only reported as a warning, and the default dialog is still
            // returned with its title and background.
            Bugsnag.notify(exception, error -> {error.setSeverity(Severity.WARNING); return true;});
        }
        return dialog;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Kept as a field because the response handler and click handler need it after this call.
        mActivity = activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_duration, container);

        this.durationListView = rootView.findViewById(R.id.duration_dialog_duration_list_view);
        // Row clicks go to onItemClick below.
        this.durationListView.setOnItemClickListener(this);

        if (this.getArguments() != null) {
            if (this.getArguments().containsKey("com.evroria.duration_zone")) {
                this.zone = this.getArguments().getString("com.evroria.duration_zone");
            }
        }

        // Placeholder rows have no duration and no price, so the adapter shows them as
        // "Loading...". Their count depends on the zone: one for au, fr, li and ch, three for io
        // and co, two for sg, and four for any other zone.
        List<Price> durationItems = (auZone() || zone.equalsIgnoreCase("fr") || oneYearZone()) ? Collections.singletonList(new Price()) :
                fiveYearTld() ? Arrays.asList(new Price(), new Price(), new Price()) :
                        sgZone() ? Arrays.asList(new Price(), new Price()) : Arrays.asList(new Price(), new Price(), new Price(), new Price());

        // This adapter is not kept in arrayAdapter, so onItemClick drops clicks on placeholder
        // rows.
        this.durationListView.setAdapter(new DurationDialogArrayAdapter(this.mActivity, R.layout.duration_dialog_list_item, durationItems));

        try {
            // The response handler replaces the placeholder list when it runs; if the token has
            // expired, the error is reported and the placeholders stay.
            pricesForDuration();
        } catch (AccessTokenExpiredException exception) {
            Bugsnag.notify(exception, error -> {error.setSeverity(Severity.WARNING); return true;});
        }

        // getDialog() is already set here because DialogFragment creates the dialog before it
        // calls onCreateView.
        this.updatePosition();

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // If the attached context does not implement the listener, the click does nothing and the
        // dialog stays open.
        if (this.mActivity instanceof DurationDialogListener) {
            if (this.arrayAdapter != null) {
                Price price = this.arrayAdapter.getItem(position);

                // Skips placeholder rows, whose duration and price are both null.
                if (price.getDuration() != null || price.getPrice() != null) {

                    DurationDialogListener listener = (DurationDialogListener) this.mActivity;

                    // Each priced row carries its own duration, so the years reported are the
                    // picked row's whichever durations the zone's response held.
                    if (auZone()) {
                        listener.onSelectedDuration(price.getDuration());
                    } else if (zone.equalsIgnoreCase("fr") || oneYearZone()) {
                        listener.onSelectedDuration(ONE_YEAR);
                    } else if (sgZone()) {
                        listener.onSelectedDuration(price.getDuration());
                    } else if (fiveYearTld()) {
                        // io and co never get a ten-year row.
                        switch (price.getDuration()) {
                            // A duration that no case matches reports nothing, but the dialog is
                            // still dismissed.
                            case FIVE_YEARS:
                                listener.onSelectedDuration(FIVE_YEARS);
                                break;
                            case THREE_YEARS:
                                listener.onSelectedDuration(THREE_YEARS);
                                break;
                            case ONE_YEAR:
                                listener.onSelectedDuration(ONE_YEAR);
                                break;
                        }
                    } else {
                        // Unboxes the row's Integer duration; for example, a row built from key
                        // "5" reports 5.
                        switch (price.getDuration()) {
                            case TEN_YEARS:
                                listener.onSelectedDuration(TEN_YEARS);
                                break;
                            case FIVE_YEARS:
                                listener.onSelectedDuration(FIVE_YEARS);
                                break;
                            case THREE_YEARS:
                                listener.onSelectedDuration(THREE_YEARS);
                                break;
                            case ONE_YEAR:
                                listener.onSelectedDuration(ONE_YEAR);
                                break;
                        }
                    }

                    //the calling activity has dealt with this click, so we should dismiss
                    this.dismissAllowingStateLoss();
                }

            }
        }
    }

    /**
     * fetches current prices for the zone using the "prices/register" endpoint
     */
    private void pricesForDuration() throws AccessTokenExpiredException {
        // For example, zone "com.sg" requests "prices/register/com.sg".
        String resource = "prices/register/"+ this.zone;
        ApiRequest request = new ApiRequest(this.mActivity);

        request.get(resource, new RequestParams(), new JsonApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // Prices are parsed only when this helper returns false for the response.
                if (!Utility.handleErrorFromSuccessResponse(response)) {
                    try {
                        if (response.has("prices")) {
                            JSONObject prices = response.getJSONObject("prices");
                            // The prices object is keyed by zone; if the key for this zone is
                            // missing, the placeholders stay.
                            if (prices.has(zone)) {
                                JSONObject tldPrice = prices.getJSONObject(zone);
                                List<Price> durations = new ArrayList<Price>();

                                //durations and price depend on tld, some have bigger registration times etc
                                boolean isFr = zone.equalsIgnoreCase("fr");
                                // li and ch skip every multi-year key, so they get only the
                                // one-year row.
                                if (!oneYearZone()) {
                                    // Rows are added from longest to shortest, so the list is in
                                    // descending order. For example, a generic zone with keys 10,
                                    // 5, 3 and 1 gets four rows in that order, while io and co
                                    // never get the ten-year row.
                                    if (tldPrice.has("10") && !isFr && !sgZone() && !fiveYearTld()) {
                                        Price tenYears = new Price(TEN_YEARS, new Money(tldPrice.getString("10")));
                                        durations.add(tenYears);
                                    }

                                    // fr and sg get no five- or three-year rows.
                                    if (tldPrice.has("5") && !isFr && !sgZone()) {
                                        Price fiveYears = new Price(FIVE_YEARS, new Money(tldPrice.getString("5")));
                                        durations.add(fiveYears);
                                    }

                                    if (tldPrice.has("3") && !isFr && !sgZone()) {
                                        Price threeYears = new Price(THREE_YEARS, new Money(tldPrice.getString("3")));
                                        durations.add(threeYears);
                                    }

                                    // Only au and sg zones get a two-year row, so sg with keys "2"
                                    // and "1" shows rows 2 and 1.
                                    if ((auZone() || sgZone()) && tldPrice.has("2")) {
                                        Price twoYears = new Price(TWO_YEARS, new Money(tldPrice.getString("2")));
                                        durations.add(twoYears);
                                    }
                                }

                                // A one-year row is added for every zone whose price object has
                                // key "1".
                                if (tldPrice.has("1")) {
                                    Price oneYear = new Price(ONE_YEAR, new Money(tldPrice.getString("1")));
                                    durations.add(oneYear);
                                }

                                // mActivity may be null, thus can't create the ArrayAdapter
                                if (mActivity != null) {
                                    loaded = true;
                                    // Storing this adapter is what lets onItemClick act on the
                                    // rows.
                                    arrayAdapter = new DurationDialogArrayAdapter(mActivity, R.layout.duration_dialog_list_item, durations);
                                    durationListView.setAdapter(arrayAdapter);
                                }

                            }
                        }
                    } catch (JSONException exception) {
                        // On a malformed response the error is reported and the placeholder rows
                        // remain.
                        Bugsnag.notify(exception, error -> {error.setSeverity(Severity.WARNING); return true;});
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // On a failed request an alert is shown and the placeholders stay in place.
                Utility.showErrorAlert(DurationDialog.this.mActivity,
                            "Could not get prices");
            }
        });
    }

    /**
     * Centers the dialog vertically and moves it up by a density-scaled offset.
     */
    private void updatePosition() {
        if (this.mActivity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) this.mActivity.getSystemService(Context.WINDOW_SERVICE);
            // The display metrics supply the density used to scale the offset.
            wm.getDefaultDisplay().getMetrics(metrics);
            Window dialogWindow = this.getDialog().getWindow();
            if (dialogWindow != null) {
                dialogWindow.setGravity(Gravity.CENTER_VERTICAL);
                WindowManager.LayoutParams wlp = dialogWindow.getAttributes();
                // The offset is scaled by screen density; for example, a density of 2.0 gives y =
                // round(2.0 × -20) = -40 pixels.
                wlp.y = Math.round(metrics.density * MOVED_UP_OFFSET);
                dialogWindow.setAttributes(wlp);
                Log.d(DurationDialog.class.toString(), String.format("Positioning DurationDialog to: x %d; y %d", wlp.x, wlp.y));
            }
        }
    }

    private boolean sgZone() {
        // The match ignores case, so "COM.SG" also counts.
        return zone.equalsIgnoreCase("sg") || zone.equalsIgnoreCase("com.sg");
    }

    private boolean oneYearZone() {
        return zone.equalsIgnoreCase("li") || zone.equalsIgnoreCase("ch");
    }

    private boolean auZone() {
        // Only the three listed second-level au zones match, not "au" itself.
        return zone.equalsIgnoreCase("com.au")||zone.equalsIgnoreCase("net.au")||zone.equalsIgnoreCase("org.au");
    }

    private boolean fiveYearTld() {
        return zone.equalsIgnoreCase("io")||zone.equalsIgnoreCase("co");
    }

    /**
     * The attached context implements this to receive the picked registration length in years.
     */
    public interface DurationDialogListener {
        void onSelectedDuration(int duration);
    }

}
