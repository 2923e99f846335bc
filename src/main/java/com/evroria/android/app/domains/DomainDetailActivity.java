/*
 * Shows one domain received as a parcel in the launching intent, fetches its details from the API
 * and lets the user change auto renew, registrar lock and whois guard, or add a one-year renewal
 * to the cart. onCreate reads the domain, wires the views, starts the detail GET and draws the
 * header, while the toggle list is only built by refreshListView from response callbacks. Switch
 * changes in the list come back as DomainDetailSwitchEvent through the event bus, which this
 * activity listens to only between onStart and onStop, and each one sends a PUT. The Domain object
 * is shared with the adapter, so callbacks change it and then rebuild the adapter, which resets
 * every switch to the model's values.
 */
package com.evroria.android.app.domains;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.bugsnag.android.Severity;
import com.evroria.android.Application;
import com.evroria.android.api.json.ErrorParser;
import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.GetDomainDetailsParams;
import com.evroria.android.api.request.params.UpdateAutoRenewParams;
import com.evroria.android.api.request.params.UpdateCartParams;
import com.evroria.android.api.request.params.UpdateRegistrarLockParams;
import com.evroria.android.api.request.params.UpdateWhoisGuardParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.app.BaseActivity;
import com.evroria.android.app.R;
import com.evroria.android.app.address.AddressListActivity;
import com.evroria.android.app.cart.CartActivity;
import com.evroria.android.event.ActionBarBackButtonEvent;
import com.evroria.android.event.DomainDetailSwitchEvent;
import com.evroria.android.event.EventBus;
import com.evroria.android.model.Domain;
import com.evroria.android.util.AccessTokenExpiredException;
import com.evroria.android.util.CartManager;
import com.evroria.android.util.TimeAgo;
import com.evroria.android.util.Utility;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainDetailActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, View.OnClickListener {

    private ListView domainDetailListView;
    /**
     * Replaced with a new instance on each refreshListView call.
     */
    private DomainDetailArrayAdapter arrayAdapter;
    /**
     * Stays null when the intent has no "com.evroria.domain_detail" extra. In that case
     * setupViews and refreshListView return without drawing anything.
     */
    private Domain domain;

    /**
     * Its background turns steel in setupViews when expiry is close.
     */
    private RelativeLayout topLayout;
    private TextView domainNameTextView;
    private TextView expiresTextView;
    private Button renewButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_domain_detail);
        // BaseActivity
        showBackButton = true;

        Bundle extras = null;
        if (null != getIntent()) {
            extras = getIntent().getExtras();
        }
        if (null != extras) {
            if (extras.containsKey("com.evroria.domain_detail")) {
                domain = extras.getParcelable("com.evroria.domain_detail");
            }
        }

        topLayout = findViewById(R.id.domain_detail_head_layout);
        domainNameTextView = findViewById(R.id.domain_detail_domain_name_text_view);
        expiresTextView = findViewById(R.id.domain_detail_expires_text_view);
        renewButton = findViewById(R.id.domain_detail_button);
        // The activity itself handles the click in onClick, which only reacts to this button's id.
        renewButton.setOnClickListener(this);

        domainDetailListView = findViewById(R.id.domain_detail_list_view);
        domainDetailListView.setOnItemClickListener(this);
        // A token error is swallowed here, so the header still draws from the intent's data but
        // the list stays empty, because no callback will call refreshListView.
        try {
            loadData();
        } catch (AccessTokenExpiredException e) {

        }

        // Uses only the domain from the intent, so it does not wait for the detail request.
        setupViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so switch and back-button events are handled only
        // while the activity is visible.
        EventBus.getBus().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getBus().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
        This function decides which control has changed
     */
    @Subscribe
    public void onCheckedChangeEvent(DomainDetailSwitchEvent event) {

        // The tag is the row constant the adapter stored on the switch that changed.
        int tag = event.getTag();

        // Only the whois guard case uses isChecked; auto renew and registrar lock send the inverse
        // of the model value instead.
        switch (tag) {
            case DomainDetailArrayAdapter.AUTO_RENEW_ROW:
                updateAutoRenew();
                break;
            case DomainDetailArrayAdapter.REGISTRAR_LOCK_ROW:
                updateRegistrarLock();
                break;
            case DomainDetailArrayAdapter.WHOIS_GUARD_ROW:
                updateWhoisGuard(event.isChecked());
                break;
            default:
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        // Positions are compared with row constants; this works for DNS_ROW (0) and WHOIS_ROW (1)
        // because both row lists in refreshListView start with those two, and taps on positions 2
        // and up fall to default.
        switch (position) {
            case DomainDetailArrayAdapter.DNS_ROW:
                intent = new Intent(this, DomainDnsActivity.class);
                intent.putExtra("com.evroria.domain_dns_domain", domain);
                startActivity(intent);
                break;
            case DomainDetailArrayAdapter.WHOIS_ROW:
                intent = new Intent(this, AddressListActivity.class);
                intent.putExtra("com.evroria.extra.address_list_mode", AddressListActivity.WHOIS_MODE);
                intent.putExtra("com.evroria.extra.address_list_domain", domain);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void backButtonEvent(ActionBarBackButtonEvent actionBarBackButtonEvent) {
        // The back button event ends this screen.
        finish();
    }

    /*
        Renew Button Pressed
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.domain_detail_button:
                try {
                    // A token error is swallowed, so neither the cart request nor the cart screen
                    // happens.
                    addYears();
                } catch (AccessTokenExpiredException ex) {
                }
                break;
            default:
                break;
        }
    }

    //<editor-fold desc="Internal methods">

    /*
        Get the detailed information of the domain
     */
    private void loadData() throws AccessTokenExpiredException {

        GetDomainDetailsParams requestParams = new GetDomainDetailsParams(this);
        // For a domain named "example.com" the path is "domain/example.com".
        String getUrlPath = "domain" + "/" + (null == domain ? "" : domain.getName());

        new ApiRequest(this).get(getUrlPath, requestParams, new JsonApiResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                ErrorParser errorParser = new ErrorParser();
                errorParser.parseResponse(response);

                // Shows the parsed server messages, or the fixed text when they are empty.
                Utility.showErrorAlert(Application.getAppContext(), errorParser.getErrorResponseMessages().length() > 0 ? errorParser.getErrorResponseMessages() : "Could not load domain details");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // When this returns true the body is not read and the list is not built.
                if (Utility.handleErrorFromSuccessResponse(response)) {
                    return;
                }

                try {
                    if (response.has("registrar_lock")) {
                        // The lock state is read from the boolean "status" inside
                        // "registrar_lock"; a missing key leaves the model unchanged.
                        JSONObject status = response.getJSONObject("registrar_lock");
                        if (status.has("status")) {
                            domain.setRegistrarLock(status.getBoolean("status"));
                        }
                    }

                    if (response.has("whois_guard")) {
                        JSONObject status = response.getJSONObject("whois_guard");
                        if (status.has("status")) {
                            // Only the string "NotAlloted", in any letter case, marks whois guard
                            // as not allotted; any other status marks it allotted.
                            if (status.getString("status").equalsIgnoreCase("NotAlloted")) {
                                domain.setWhoisGuardAlloted(false);
                            } else {
                                domain.setWhoisGuardAlloted(true);
                            }
                        }
                    }

                } catch (JSONException e) {
                    // The error is only printed, and the list is still drawn with the fields set
                    // before the failure.
                    e.printStackTrace();
                }

                refreshListView();
            }
        });
    }

    /*
        Add the Renew domain to cart
     */
    private void addYears() throws AccessTokenExpiredException {

        Intent intent = new Intent(this, CartActivity.class);

        // If CartManager already lists this domain, no request is sent and the cart opens without
        // the skip flag.
        if (!CartManager.getManager().domainInCart(domain.getName())) {
            UpdateCartParams params = new UpdateCartParams(this);
            params.setAction("renew");
            params.setDomain(domain.getName());
            // The renewal is always one year with whois guard on.
            params.setDuration(1);
            params.setWhoisGuard(true);

            new ApiRequest(this).post("cart", params, new JsonApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    if (Utility.handleErrorFromSuccessResponse(response)) {
                        return;
                    }
                    try {
                        // A cart key from the response is stored only when none is saved yet, so
                        // an existing cart keeps its key.
                        if (response.has("cart_key") && null == Utility.getCartKey(DomainDetailActivity.this)) {
                            Utility.setCartKey(DomainDetailActivity.this, response.getString("cart_key"));
                        }

                        CartManager.getManager().refreshCart(DomainDetailActivity.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    super.onFailure(statusCode, headers, throwable, response);
                    // Skips the alert when the activity is already finishing.
                    if (!isFinishing()) {
                        Utility.showErrorAlert(DomainDetailActivity.this, "Could not add item to cart");
                    }
                }
            });

            // Set right after the POST is issued; the cart screen below starts at once and does
            // not wait for the response.
            intent.putExtra("com.evroria.skip_cart_refresh", true);
        }
        startActivity(intent);
    }

    private void setupViews() {
        if (null == domain) {
            return;
        }
        // When getDistanceInDays returns under 30, for example 12, the header and button switch to
        // the renew style; at 30 or more the layout's own look stays.
        if (TimeAgo.getDistanceInDays(domain.getExpiresDate()) < 30) {
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.steel_background));
            renewButton.setBackgroundResource(R.drawable.mid_green_with_rounded_corners);
            renewButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            renewButton.setText(getResources().getString(R.string.renew));
        }
        domainNameTextView.setText(domain.getName());
        expiresTextView.setText("Expires on " + TimeAgo.formatDate(domain.getExpiresDate()));
    }

    /*
        Provides data to the listview.
     */
    private void refreshListView() {

        if (null == domain) {
            return;
        }

        List<Integer> items;

        // The whois guard row is left out when the TLD does not allow it or it is not allotted,
        // giving four rows instead of five.
        if (Utility.tldDoesNotAllowWhoisGuard(this, Utility.getTld(domain.getName())) || !domain.getWhoisGuardAlloted()) {
            items = Arrays.asList(
                    DomainDetailArrayAdapter.DNS_ROW,
                    DomainDetailArrayAdapter.WHOIS_ROW,
                    DomainDetailArrayAdapter.AUTO_RENEW_ROW,
                    DomainDetailArrayAdapter.REGISTRAR_LOCK_ROW);
        } else {
            items = Arrays.asList(
                    DomainDetailArrayAdapter.DNS_ROW,
                    DomainDetailArrayAdapter.WHOIS_ROW,
                    DomainDetailArrayAdapter.WHOIS_GUARD_ROW,
                    DomainDetailArrayAdapter.AUTO_RENEW_ROW,
                    DomainDetailArrayAdapter.REGISTRAR_LOCK_ROW);
        }

        // A new adapter reads the current model, so any switch the server did not accept goes back
        // to the stored state.
        arrayAdapter = new DomainDetailArrayAdapter(this, R.layout.domain_detail_list_item, items, domain);
        domainDetailListView.setAdapter(arrayAdapter);
    }

    /*
                Toggle the auto renew status
             */
    private void updateAutoRenew() {
        // Sends the inverse of the model value. The model takes the sent value only after the
        // server accepts the change.
        UpdateAutoRenewParams requestParams = new UpdateAutoRenewParams(this);
        // true keep auto renew, false disable auto renew
        requestParams.setAutoRenew(!domain.getAutoRenew());

        // For "example.com" the path is "domain/example.com/auto_renew".
        String putUrlPath = "domain" + "/" + domain.getName() + "/" + "auto_renew";

        try {
            sendAutoRenew(requestParams, putUrlPath);
        } catch (AccessTokenExpiredException e) {
            // The model is unchanged, so redrawing puts the switch back where it was.
            refreshListView();
        }
    }

    private void sendAutoRenew(UpdateAutoRenewParams requestParams, String putUrlPath) throws AccessTokenExpiredException {
        new ApiRequest(this).put(putUrlPath, requestParams, new JsonApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if (Utility.handleErrorFromSuccessResponse(response)) {
                    refreshListView();
                    return;
                }

                // The model takes the sent value only here, after the server accepted it.
                domain.setAutoRenew(requestParams.getAutoRenew());
                refreshListView();
            }

            // Handling update error may differ, depends on server response
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                // Redraws the switch from the unchanged model before showing the alert.
                refreshListView();
                Utility.showAlert(DomainDetailActivity.this, getResources().getString(R.string.error), "Could not update auto renew.");
            }
        });
    }

    /**
     * Turning the switch on first asks for an email in a dialog and sends from its Ok button;
     * turning it off sends the PUT right away.
     */
    private void updateWhoisGuard(boolean hasWhoisGuard) {
        final UpdateWhoisGuardParams requestParams = new UpdateWhoisGuardParams(this);
        // true keep whois guard, false disable whois guard
        if (hasWhoisGuard) {

            // Enter an email dialog
            if (isFinishing() || isOnStopCalled()) {
                // Returns without a dialog and without redrawing, so the switch keeps the position
                // the user gave it.
                return;
            }

            final EditText input = new EditText(this);
            try {
                new AlertDialog.Builder(this)
                        .setTitle("Email")
                        .setMessage("Enter an email to receive forwarded messages.")
                        .setView(input)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The email text is sent as entered, with no check.
                                Editable value = input.getText();
                                requestParams.setWhoisGuard(true);
                                requestParams.setEmail(value.toString());
                                submitWhoisGuard(requestParams);
                            }
                        }).setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Redrawing from the model turns the switch back off when the user
                                // declines.
                                refreshListView();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog also redraws, with the same effect as
                                // Cancel.
                                refreshListView();
                            }
                        }).show();
            } catch (RuntimeException re) {
                // A RuntimeException while showing the dialog is reported as a warning and
                // swallowed; the switch is not redrawn.
                Bugsnag.notify(re, new OnErrorCallback() {
                    @Override
                    public boolean onError(Event event) {
                        event.setSeverity(Severity.WARNING);
                        return true;
                    }
                });
            }
            // The email is provided in the dialog
            return;
        } else {
            requestParams.setWhoisGuard(false);
        }
        // Reached only for the off case, since the on case returns above.
        submitWhoisGuard(requestParams);
    }

    private void submitWhoisGuard(UpdateWhoisGuardParams requestParams) {
        // For "example.com" the path is "domain/example.com/whois_guard".
        String putUrlPath = "domain" + "/" + domain.getName() + "/" + "whois_guard";

        try {
            sendWhoisGuard(requestParams, putUrlPath);
        } catch (AccessTokenExpiredException e) {
            refreshListView();
        }
    }

    private void sendWhoisGuard(UpdateWhoisGuardParams requestParams, String putUrlPath) throws AccessTokenExpiredException {
        new ApiRequest(this).put(putUrlPath, requestParams, new JsonApiResponseHandler() {

            // Handling update error may differ, depends on server response
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                refreshListView();
                Utility.showAlert(DomainDetailActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.domain_privacy_update_error_message));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (Utility.handleErrorFromSuccessResponse(response)) {
                    refreshListView();
                    return;
                }

                // Flips the model's current flag rather than copying the sent value, then redraws.
                domain.setWhoisGuard(!domain.getHasWhoisGuard());
                refreshListView();
            }
        });
    }

    private void updateRegistrarLock() {
        UpdateRegistrarLockParams requestParams = new UpdateRegistrarLockParams(this);
        // true keep registrar lock, false disable registrar lock
        requestParams.setLock(!domain.getRegistrarLock());

        // For "example.com" the path is "domain/example.com/registrar_lock".
        String putUrlPath = "domain" + "/" + domain.getName() + "/" + "registrar_lock";

        try {
            sendRegistrarLock(requestParams, putUrlPath);
        } catch (AccessTokenExpiredException e) {
            refreshListView();
        }
    }

    private void sendRegistrarLock(UpdateRegistrarLockParams requestParams, String putUrlPath) throws AccessTokenExpiredException {
        new ApiRequest(this).put(putUrlPath, requestParams, new JsonApiResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                refreshListView();
                Utility.showAlert(DomainDetailActivity.this, getResources().getString(R.string.error), "Could not update registrar lock.");
            }

            // Handling update error may differ, depends on server response
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (Utility.handleErrorFromSuccessResponse(response)) {
                    refreshListView();
                    return;
                }

                // Copies the sent lock value into the model, then redraws the switches.
                domain.setRegistrarLock(requestParams.getLock());
                refreshListView();
            }
        });
    }

    //</editor-fold>


}
