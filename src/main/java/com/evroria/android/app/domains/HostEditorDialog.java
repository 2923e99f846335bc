/*
 * Shows a form for adding, editing or deleting one DNS host record of a domain, and sends the
 * change to the API. onCreate reads the record and the domain name from the fragment arguments,
 * and onCreateView fills the form from the record when one is given. The save button sends a PUT
 * through updateHost when a record was given, or a POST through saveHost when none was; the remove
 * button sends a DELETE through deleteHost. When a request succeeds and its body carries no error,
 * successfulSave notifies the context if it implements HostRecordSavedListener, and the dialog
 * then closes.
 */
package com.evroria.android.app.domains;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.bugsnag.android.Severity;
import com.evroria.android.Application;
import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.UpdateHostParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.app.R;
import com.evroria.android.model.Host;
import com.evroria.android.util.AccessTokenExpiredException;
import com.evroria.android.util.Utility;

import cz.msebera.android.httpclient.Header;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

public class HostEditorDialog extends DialogFragment implements View.OnClickListener {

    /**
     * The record being edited, or null when a new one is being created; whether it is null, not
     * whether it has an id, decides between update and create on save.
     */
    private Host host;
    private String domainName;
    /**
     * Set in onAttach, with fallbacks in onCreateView; used for resources, adapters, requests,
     * alerts and the saved-record callback.
     */
    private Context mContext;
    private Spinner typeSpinner;
    private EditText hostEditText;
    private EditText valueEditText;
    private EditText ttlEditText;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        try {
            // The title feature has to be requested here, before the dialog's content is set, or
            // the window rejects it. The transparent background lets the inflated layout draw its
            // own frame.
            Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        catch (NullPointerException e)
        {
            // A missing window is reported to Bugsnag as a warning, and the dialog is still
            // returned with the default title and background.
            Bugsnag.notify(e, new OnErrorCallback() {
                @Override
                public boolean onError(Event event) {
                    event.setSeverity(Severity.WARNING);
                    return true;
                }
            });
        }
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        if(extras != null ) {
            // Either key may be absent; a missing record leaves the dialog in create mode, and a
            // missing domain name leaves the request URLs with "null" in them.
            if (extras.containsKey("com.evroria.domain_dns_host")) {
                // From API 33 on, the typed getParcelable overload is used; older releases only
                // have the untyped one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    host = extras.getParcelable("com.evroria.domain_dns_host", Host.class);
                } else {
                    host = extras.getParcelable("com.evroria.domain_dns_host");
                }
            }
            if (extras.containsKey("com.evroria.domain_dns_domain_name")) {
                domainName = extras.getString("com.evroria.domain_dns_domain_name");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fallbacks for when onAttach has not set the context yet: the container's context first,
        // then the hosting activity.
        if (mContext == null && container != null) {
            mContext = container.getContext();
        }
        if (mContext == null) {
            mContext = getActivity();
        }
        View view = inflater.inflate(R.layout.host_editor_dialog, container);
        typeSpinner = view.findViewById(R.id.host_editor_spinner);
        // The spinner shows the list built with true, and updateHost and saveHost turn its
        // position into a value through the list built with false, so both lists must keep the
        // same order.
        final List<String> hostRecordsNames = Utility.getListOfStringsFromKeyPairArrayList(mContext,
                R.array.host_records, true);
        ArrayAdapter<String> hostRecordsTypeAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, hostRecordsNames);
        typeSpinner.setAdapter(hostRecordsTypeAdapter);
        hostEditText = view.findViewById(R.id.host_editor_host_edit_text);
        valueEditText = view.findViewById(R.id.host_editor_value_edit_text);
        ttlEditText = view.findViewById(R.id.host_editor_ttl_edit_text);

        Button removeButton = view.findViewById(R.id.host_editor_remove_button);
        removeButton.setOnClickListener(this);
        Button cancelButton = view.findViewById(R.id.host_editor_cancel_button);
        cancelButton.setOnClickListener(this);
        Button saveButton = view.findViewById(R.id.host_editor_save_button);
        saveButton.setOnClickListener(this);

        // Edit mode: fill the form from the record so that saving sends back every field, whether
        // changed or not.
        if (host != null) {
            final List<String> hostRecordsTypes = Utility.getListOfStringsFromKeyPairArrayList(mContext,
                    R.array.host_records, false);
            // This is -1 when the record's type is not in the array. The spinner then shows its
            // first entry once laid out, and updateHost sends the record's own type for it.
            int typeIndex = hostRecordsTypes.indexOf(host.getType());
            typeSpinner.setSelection(typeIndex);
            hostEditText.setText(host.getName());
            valueEditText.setText(host.getValue());
            // The TTL is written as a plain decimal, for example 3600 becomes "3600", which the
            // save methods parse back with Integer.valueOf.
            ttlEditText.setText(String.format(Locale.getDefault(), "%d", host.getTtl()));
            // A record with a null or empty id cannot be addressed in the delete URL, so the
            // remove button is made visible only when the id is non-empty.
            if (host.getId() != null && (!host.getId().isEmpty())) {
                removeButton.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        try {
            // Cancel closes the dialog with dismissAllowingStateLoss, so it also works after the
            // activity state has been saved.
            switch (view.getId()) {
                case R.id.host_editor_cancel_button:
                    dismissAllowingStateLoss();
                    break;
                case R.id.host_editor_remove_button:
                    deleteHost();
                    break;
                case R.id.host_editor_save_button:
                    if (host != null) {
                        updateHost();
                    } else {
                        saveHost();
                    }
                    break;
            }
        }catch (AccessTokenExpiredException e){
            Bugsnag.notify(e, new OnErrorCallback() {
                @Override
                public boolean onError(Event event) {
                    event.setSeverity(Severity.WARNING);
                    return true;
                }
            });
        }
    }

    private void deleteHost() {
        // The URL is "dns/<domain>/host/<id>"; this is reached only through the remove button,
        // which is visible only when the record has an id.
        final String deleteUrl = "dns/" + domainName + "/host/" + host.getId();
        final ApiRequest apiRequest = new ApiRequest(mContext);
        // No fields are added; the params object only carries what its constructor sets up from
        // the context.
        UpdateHostParams params = new UpdateHostParams(mContext);
        apiRequest.delete(deleteUrl, params, new JsonApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // A response can succeed at the HTTP level but still carry an API error.
                // Utility.handleErrorFromSuccessResponse returns true in that case, and the dialog
                // then stays open.
                if (!Utility.handleErrorFromSuccessResponse(response)) {
                    successfulSave();
                    // Closes the dialog only while it is still attached to an activity, since the
                    // response may arrive after the screen has gone.
                    if (getActivity() != null) {
                        dismissAllowingStateLoss();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Utility.showErrorAlert(mContext, "Could not delete record");
            }
        });
    }

    /**
     * Sends the form as a PUT to the record's own URL, keeping the record's type when the spinner
     * could not show it and keeping its MX preference.
     */
    private void updateHost() throws AccessTokenExpiredException {
        final List<String> hostRecordsTypes = Utility.getListOfStringsFromKeyPairArrayList(mContext,
                R.array.host_records, false);
        UpdateHostParams params = new UpdateHostParams(mContext);
        // The spinner position maps to the raw type value, not the displayed name. A type the array
        // lacks is sent back unchanged unless another entry than the first is picked.
        int typePosition = typeSpinner.getSelectedItemPosition();
        // Example: a record of type "X" that the array lacks shows the first entry, position 0, so
        // "X" is sent; if the user picks position 2, the value at index 2 of the raw list is sent
        // instead.
        params.add("type", typePosition <= 0 && !hostRecordsTypes.contains(host.getType()) ? host.getType()
                : hostRecordsTypes.get(typePosition));
        params.add("name", hostEditText.getText().toString());
        params.add("value", valueEditText.getText().toString());
        // An empty field sends 0, and so does text that cannot be parsed, for example "abc", after
        // a toast. "3600" sends 3600.
        Integer ttlValue = 0;
        if (!ttlEditText.getText().toString().isEmpty()) {
            try {
                ttlValue = Integer.valueOf(ttlEditText.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(Application.getAppContext(), "Could not parse TTL, using default value", Toast.LENGTH_LONG).show();
            }
        }
        params.put("ttl", ttlValue);
        // The form has no MX preference field, so the record's stored value is sent back
        // unchanged.
        params.put("mx_pref", Integer.valueOf(host.getMxpref()));
        final String updateUrl = "dns/" + domainName + "/host/" + host.getId();
        ApiRequest apiRequest = new ApiRequest(mContext);
        apiRequest.put(updateUrl, params, new JsonApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!Utility.handleErrorFromSuccessResponse(response)) {
                    successfulSave();
                    if (getActivity() != null) {
                        dismissAllowingStateLoss();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Utility.showErrorAlert(mContext, "Could not update record");
            }
        });
    }

    /**
     * Creates a new record with a POST to "dns/<domain>/host", using the spinner position against
     * the raw type list.
     */
    private void saveHost() throws AccessTokenExpiredException {
        final List<String> hostRecordsValues = Utility.getListOfStringsFromKeyPairArrayList(mContext,
                R.array.host_records, false);
        UpdateHostParams params = new UpdateHostParams(mContext);
        params.add("type", hostRecordsValues.get(typeSpinner.getSelectedItemPosition()));
        params.add("name", hostEditText.getText().toString());
        params.add("value", valueEditText.getText().toString());
        try {
            // An empty field also throws NumberFormatException here, so both empty and non-numeric
            // input fall back to the default.
            params.put("ttl", Integer.valueOf(ttlEditText.getText().toString()));
        } catch (NumberFormatException e) {
            Log.d(HostEditorDialog.class.toString(), "Problem with parsing of user input for TTL "+e.toString());
            // The fallback is the default_ttl_value string resource parsed as an int, so that
            // resource must hold a plain integer.
            params.put("ttl", Integer.valueOf(mContext.getString(R.string.default_ttl_value)));
            Toast.makeText(Application.getAppContext(), "Problem with TTL parsing", Toast.LENGTH_SHORT).show();
        }
        final String postUrl = "dns/" + domainName + "/host";
        ApiRequest apiRequest = new ApiRequest(mContext);
        apiRequest.post(postUrl, params, new JsonApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!Utility.handleErrorFromSuccessResponse(response)) {
                    successfulSave();
                    if (getActivity() != null) {
                        dismissAllowingStateLoss();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed create shows the same message as a failed update.
                Utility.showErrorAlert(mContext, "Could not update record");
            }
        });
    }

    /**
     * Only a host context that implements HostRecordSavedListener is told, for example so it can
     * reload its record list; any other context gets no notification.
     */
    private void successfulSave() {
        if (mContext instanceof HostRecordSavedListener) {
            ((HostRecordSavedListener) mContext).onHostSaved();
        }
    }

    /**
     * Implemented by the hosting activity, and found through the fragment's context rather than
     * through a registered listener.
     */
    public interface HostRecordSavedListener {
        void onHostSaved();
    }
}
