/*
 * Shows and edits the DNS setup of the single domain passed in the launching intent under
 * "com.evroria.domain_dns_domain". Each onStart registers with the event bus and fetches the
 * domain's DNS with a GET on "dns/<name>". displayData then uses the parsed DomainDns to choose
 * between a panel of four custom-nameserver fields and a host-record list, and it rebinds that
 * list. The action-bar save event sends the typed nameservers as custom through a PUT on
 * "dns/<name>/ns". Confirming a switch back to the default panel sends custom=false to the same
 * path and reloads. Host records are added or edited in HostEditorDialog, whose saved callback
 * triggers another load.
 */
package com.evroria.android.app.domains;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.bugsnag.android.Severity;
import com.evroria.android.Application;
import com.evroria.android.api.json.DomainDnsParser;
import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.GetDnsParams;
import com.evroria.android.api.request.params.UpdateDnsParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.app.BaseActivity;
import com.evroria.android.app.R;
import com.evroria.android.event.ActionBarBackButtonEvent;
import com.evroria.android.event.ActionBarRightTextButtonEvent;
import com.evroria.android.event.EventBus;
import com.evroria.android.model.Domain;
import com.evroria.android.model.DomainDns;
import com.evroria.android.model.Host;
import com.evroria.android.util.AccessTokenExpiredException;
import com.evroria.android.util.Utility;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to its own buttons, its list rows and the host dialog's saved callback; the bus
 * subscriptions below only receive events between onStart and onStop.
 */
public class DomainDnsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        HostEditorDialog.HostRecordSavedListener {


    /**
     * Padding in pixels on all four sides of the nameserver fields and both toggle buttons;
     * toggleButtons sets it again after swapping backgrounds.
     */
    private static final int PADDING = 30;
    /**
     * Fragment tag under which launchHostEditorDialog shows the host editor.
     */
    private static final String DIALOG_TAG = "host_editor_dialog";

    private ProgressBar mProgressBar;

    /**
     * Default-DNS panel holding the host record list, shown when the domain is not on custom
     * nameservers.
     */
    private RelativeLayout mEvroriaDnsLayout;
    private ListView mHostRecordsListView;
    /**
     * Replaced on every showHosts, so onItemClick reads rows from the adapter of the most recent
     * load.
     */
    private HostRecordsArrayAdapter mHostRecordsArrayAdapter;

    /**
     * Custom nameserver panel; its four fields are filled by showDns from the first four entries
     * and read back by saveNs.
     */
    private ScrollView mCustomDnsLayout;
    private EditText mNameserver1EditText;
    private EditText mNameserver2EditText;
    private EditText mNameserver3EditText;
    private EditText mNameserver4EditText;

    private Button mCustomDnsButton;
    private Button mEvroriaDnsButton;

    /**
     * Domain from the launch intent; it stays null when the extra is absent, and getDNS then shows
     * an error instead of sending a request.
     */
    private Domain mDomain;
    /**
     * Last parsed DNS state; it is null until the first GET succeeds, which the null checks in the
     * dialog and confirmation paths allow for.
     */
    private DomainDns mDomainDns;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_domain_dns);
        showBackButton = true;

        mCustomDnsButton = findViewById(R.id.domain_dns_custom_button);
        mCustomDnsButton.setOnClickListener(this);

        mEvroriaDnsButton = findViewById(R.id.domain_dns_evroria_button);
        mEvroriaDnsButton.setOnClickListener(this);

        mEvroriaDnsLayout = findViewById(R.id.domain_dns_evroria_dns_relative_layout);

        mHostRecordsListView = findViewById(R.id.domain_dns_host_records_list_view);
        mHostRecordsListView.setOnItemClickListener(this);

        mCustomDnsLayout = findViewById(R.id.domain_dns_custom_dns_layout);

        mProgressBar = findViewById(R.id.domain_dns_progress_bar);

        Button addHostRecordButton = findViewById(R.id.domain_dns_add_record_button);
        addHostRecordButton.setOnClickListener(this);

        mNameserver1EditText = findViewById(R.id.domain_dns_nameserver1_edit_text);
        mNameserver1EditText.setPadding(PADDING, PADDING, PADDING, PADDING);

        mNameserver2EditText = findViewById(R.id.domain_dns_nameserver2_edit_text);
        mNameserver2EditText.setPadding(PADDING, PADDING, PADDING, PADDING);

        mNameserver3EditText = findViewById(R.id.domain_dns_nameserver3_edit_text);
        mNameserver3EditText.setPadding(PADDING, PADDING, PADDING, PADDING);

        mNameserver4EditText = findViewById(R.id.domain_dns_nameserver4_edit_text);
        mNameserver4EditText.setPadding(PADDING, PADDING, PADDING, PADDING);

        // The right action-bar button acts as Save for custom nameservers; toggleButtons shows it
        // only on the custom panel.
        rightTextButton.setText(getResources().getString(R.string.save));

        // getIntent is checked before its extras are read; without the domain extra, mDomain stays
        // null.
        Bundle extras = (getIntent() != null ? getIntent().getExtras() : null);
        if (extras != null && extras.containsKey("com.evroria.domain_dns_domain")) {
            mDomain = extras.getParcelable("com.evroria.domain_dns_domain");
        }
    }

    /*
     * OnStart
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Registering before loadData lets the back and save events arrive while the screen is
        // visible, and loading in onStart refreshes the data each time the screen returns to view.
        EventBus.getBus().register(this);
        loadData();
    }

    /*
     * OnStop
     */
    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getBus().unregister(this);
    }

    /**
     * Three views register this listener. Add opens an empty editor, and the default-DNS button
     * may need confirmation. The remaining one, the custom button, only switches panels, because
     * the custom branch of toggleButtons ignores the true flag and sends nothing.
     */
    @Override
    public void onClick(View view) {
        boolean canSaveDns;
        switch (view.getId()) {
            case R.id.domain_dns_add_record_button:
                launchHostEditorDialog(null);
                break;
            case R.id.domain_dns_evroria_button:
                showConfirmationDialogIfItIsNecessary(view.getId());
                break;
            default:
                canSaveDns = true;
                toggleButtons(view.getId(), canSaveDns);
                break;
        }
    }

    /**
     * The tapped position maps to a Host in the current adapter, which the editor opens for
     * editing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        launchHostEditorDialog(mHostRecordsArrayAdapter.getItem(position));
    }

    /*
     * onBackButtonClicked event from bus
     */
    @Subscribe
    public void backButtonEvent(ActionBarBackButtonEvent actionBarBackButtonEvent) {
        this.finish();
    }

    /*
     * onSaveButtonClicked event from bus
     */
    @Subscribe
    public void saveButtonEvent(ActionBarRightTextButtonEvent event) {
        // A thrown AccessTokenExpiredException is reported to Bugsnag as a warning rather than
        // crashing the event handler.
        try {
            saveNs();
        } catch (AccessTokenExpiredException e) {
            Bugsnag.notify(e, new OnErrorCallback() {
                @Override
                public boolean onError(Event event) {
                    event.setSeverity(Severity.WARNING);
                    return true;
                }
            });
        }
    }

    /**
     * Called by HostEditorDialog after a record is saved; refetching replaces mDomainDns and
     * rebuilds the host list.
     */
    @Override
    public void onHostSaved() {
        loadData();
    }

    /**
     * A null hostRecord leaves the host key out, so the dialog opens for a new record; the domain
     * name is added only once DNS has loaded.
     */
    private void launchHostEditorDialog(Host hostRecord) {
        Bundle arguments = new Bundle();
        if (hostRecord != null) {
            arguments.putParcelable("com.evroria.domain_dns_host", hostRecord);
        }

        if (mDomainDns != null && mDomainDns.getDomain() != null) {
            arguments.putString("com.evroria.domain_dns_domain_name", mDomainDns.getDomain());
        }
        HostEditorDialog dialog = new HostEditorDialog();
        dialog.setArguments(arguments);

        // Showing a fragment dialog while the activity is finishing or after it has stopped can
        // throw, so the show is skipped in those states, and any RuntimeException still raised is
        // reported instead of crashing.
        if (!isFinishing() && !isOnStopCalled()) {
            try {

                dialog.show(getSupportFragmentManager(), DIALOG_TAG);
            } catch (RuntimeException e) {
                Bugsnag.notify(e, new OnErrorCallback() {
                    @Override
                    public boolean onError(Event event) {
                        event.setSeverity(Severity.WARNING);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Switches panels without saving; used when rendering loaded data and when no confirmation was
     * needed.
     */
    private void toggleButtons(int id) {
        toggleButtons(id, false);
    }

    /**
     * Highlights the chosen button and shows its panel, with Save visible only for custom. For the
     * default button with canSaveDns true, it also sends the switch to the server. Any other id
     * only resets the padding.
     */
    private void toggleButtons(int id, boolean canSaveDns) {
        switch (id) {
            case R.id.domain_dns_custom_button:
                mCustomDnsButton.setBackgroundResource(R.drawable.orange_rounded_corners);
                mCustomDnsButton.setTextColor(ContextCompat.getColor(this, R.color.white));
                mEvroriaDnsButton.setBackgroundResource(R.drawable.rounded_corners_with_gray_borders);
                mEvroriaDnsButton.setTextColor(ContextCompat.getColor(this, R.color.text_color));
                mCustomDnsLayout.setVisibility(View.VISIBLE);
                mEvroriaDnsLayout.setVisibility(View.GONE);
                rightTextButton.setVisibility(View.VISIBLE);
                break;
            case R.id.domain_dns_evroria_button:
                mCustomDnsButton.setBackgroundResource(R.drawable.rounded_corners_with_gray_borders);
                mCustomDnsButton.setTextColor(ContextCompat.getColor(this, R.color.text_color));
                mEvroriaDnsButton.setBackgroundResource(R.drawable.orange_rounded_corners);
                mEvroriaDnsButton.setTextColor(ContextCompat.getColor(this, R.color.white));
                mCustomDnsLayout.setVisibility(View.GONE);
                mEvroriaDnsLayout.setVisibility(View.VISIBLE);
                rightTextButton.setVisibility(View.GONE);

                // Only the Yes handler of the confirmation dialog passes true for this id, so
                // rendering data or tapping while already on default never sends a PUT.
                if (canSaveDns) {
                    try {
                        saveDns();
                    } catch (AccessTokenExpiredException e) {
                        Bugsnag.notify(e, new OnErrorCallback() {
                            @Override
                            public boolean onError(Event event) {
                                event.setSeverity(Severity.WARNING);
                                return true;
                            }
                        });
                    }
                }

                break;
        }
        // Reapply padding to both toggle buttons
        mCustomDnsButton.setPadding(PADDING, PADDING, PADDING, PADDING);
        mEvroriaDnsButton.setPadding(PADDING, PADDING, PADDING, PADDING);
    }

    /**
     * Does nothing while the activity is finishing or stopped. When the loaded DNS is custom, a
     * Yes/Cancel dialog guards the switch that will clear the custom nameservers. Otherwise,
     * including before any data has loaded, the panel switches without a request.
     */
    public void showConfirmationDialogIfItIsNecessary(final int id) {
        if (!isFinishing() && !isOnStopCalled()) {
            if (mDomainDns != null && mDomainDns.getCustomDns()) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Switch to default?\nYour custom nameserver records will be removed.");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            toggleButtons(id, true);
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                } catch (RuntimeException e) {
                    Bugsnag.notify(e, new OnErrorCallback() {
                        @Override
                        public boolean onError(Event event) {
                            event.setSeverity(Severity.WARNING);
                            return true;
                        }
                    });
                }
            } else {
                toggleButtons(id);
            }
        }
    }

    /**
     * The spinner stays visible until a request callback hides it; when getDNS throws before a
     * request is sent, it is hidden here instead.
     */
    private void loadData() {
        mProgressBar.setVisibility(View.VISIBLE);
        try {
          getDNS();
        } catch (NullPointerException | AccessTokenExpiredException e) {
            mProgressBar.setVisibility(View.GONE);
        }
    }


    private void getDNS() throws AccessTokenExpiredException {

        // Without a domain name there is no path to request, so only an alert is shown.
        if (mDomain == null || mDomain.getName() == null) {
            Utility.showAlert(this, getResources().getString(R.string.error), "Could not get DNS.");
            return;
        }

        GetDnsParams params = new GetDnsParams(this);

        new ApiRequest(this).get("dns/" + mDomain.getName(), params, new JsonApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                mProgressBar.setVisibility(View.GONE);

                // A success status can still carry an API error; when the helper returns true,
                // parsing is skipped and the current state and views are kept.
                if (Utility.handleErrorFromSuccessResponse(response)) {
                    return;
                }

                DomainDnsParser parser = new DomainDnsParser();
                parser.parseResponse(response);
                mDomainDns = parser.getDomainDns();
                displayData();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, error, errorResponse);
                mProgressBar.setVisibility(View.GONE);

                // The alert is skipped while the activity is finishing, since there is no screen
                // left to show it on.
                if (!isFinishing()) {
                    Utility.showAlert(DomainDnsActivity.this, getResources().getString(R.string.error), "Could not get DNS.");
                }
            }
        });
    }


    /**
     * Needs mDomainDns to be set. For custom DNS it switches the panel first, then fills the
     * fields; a malformed list is reported by toast and to Bugsnag while the panel still shows.
     * For default DNS it clears the fields so stale values cannot be saved later. The host list is
     * rebuilt in both cases.
     */
    private void displayData() {
        if (mDomainDns.getCustomDns()) {
            toggleButtons(R.id.domain_dns_custom_button);
            try {
                showDns();
            }
            catch (RuntimeException e){
                Toast.makeText(Application.getAppContext(),"Something is wrong with your DNS records. Can't show it.",Toast.LENGTH_LONG).show();
                Bugsnag.notify(e, new OnErrorCallback() {
                    @Override
                    public boolean onError(Event event) {
                        event.setSeverity(Severity.WARNING);
                        // The function must return 'true' to send this report to Bugsnag
                        return true;
                    }
                });
            }
            rightTextButton.setVisibility(View.VISIBLE);
        } else {

            toggleButtons(R.id.domain_dns_evroria_button);
            resetCustomRecordsRepresentation();
        }
        showHosts();
    }

    private void showHosts(){
        mHostRecordsArrayAdapter = new HostRecordsArrayAdapter(DomainDnsActivity.this, R.layout.dns_record_item, mDomainDns.getHosts());
        mHostRecordsListView.setAdapter(mHostRecordsArrayAdapter);
    }

    private void resetCustomRecordsRepresentation(){
        mNameserver1EditText.setText("");
        mNameserver2EditText.setText("");
        mNameserver3EditText.setText("");
        mNameserver4EditText.setText("");
    }

    /**
     * Copies up to four nameservers in order; for example, [a, b, c] fills fields 1 to 3, and
     * field 4 keeps whatever text it already had.
     */
    private void showDns() {
        if (0 < mDomainDns.getNameservers().size()) {
            mNameserver1EditText.setText(mDomainDns.getNameservers().get(0));
        }

        if (1 < mDomainDns.getNameservers().size()) {
            mNameserver2EditText.setText(mDomainDns.getNameservers().get(1));
        }

        if (2 < mDomainDns.getNameservers().size()) {
            mNameserver3EditText.setText(mDomainDns.getNameservers().get(2));
        }

        if (3 < mDomainDns.getNameservers().size()) {
            mNameserver4EditText.setText(mDomainDns.getNameservers().get(3));

        }

    }


    /**
     * Switching to default sends custom=false with no nameserver list. On success the screen
     * reloads first and the response is checked for an API error afterwards, so the panels show
     * whatever the server now reports.
     */
    private void saveDns() throws AccessTokenExpiredException {
        UpdateDnsParams params = new UpdateDnsParams(this);
        params.setCustom(false);
        new ApiRequest(this).put("dns/" + mDomain.getName() + "/ns", params,
                new JsonApiResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        loadData();  // reload all data after updating nameservers
                        Utility.handleErrorFromSuccessResponse(response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, error, errorResponse);
                        Utility.showErrorAlert(DomainDnsActivity.this, "Could not save new nameservers");
                    }
                });
    }

    /**
     * The first two fields must both be filled. Later fields are added only when non-empty, so
     * ns1, ns2, blank, ns4 sends a three-entry array. A success without an API error closes the
     * screen.
     */
    private void saveNs() throws AccessTokenExpiredException {
        if (TextUtils.isEmpty(mNameserver1EditText.getText()) || TextUtils.isEmpty(mNameserver2EditText.getText())) {
            Utility.showErrorAlert(this, "Nameservers can not be empty. Need at least 2 nameservers");
            return;
        }

        JSONArray nameservers = new JSONArray();
        if (!TextUtils.isEmpty(mNameserver1EditText.getText())) {
            nameservers.put(mNameserver1EditText.getText().toString());
        }
        if (!TextUtils.isEmpty(mNameserver2EditText.getText())) {
            nameservers.put(mNameserver2EditText.getText().toString());
        }
        if (!TextUtils.isEmpty(mNameserver3EditText.getText())) {
            nameservers.put(mNameserver3EditText.getText().toString());
        }
        if (!TextUtils.isEmpty(mNameserver4EditText.getText())) {
            nameservers.put(mNameserver4EditText.getText().toString());
        }

        UpdateDnsParams params = new UpdateDnsParams(this);
        params.setNameservers(nameservers);
        params.setCustom(true);

        new ApiRequest(this).put("dns/" + mDomain.getName() + "/ns", params, new JsonApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (Utility.handleErrorFromSuccessResponse(response)) {
                    return;
                }
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, error, errorResponse);
                Utility.showErrorAlert(DomainDnsActivity.this, "Could not save new nameservers");
            }
        });

    }

}
