/*
 * Shows an alert with a fixed warning title, an OK button that only closes it, and a message given
 * through setMessage or setMessageID before the dialog is created.
 */
package com.evroria.android.app.authy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.evroria.android.app.R;

public class WarningDialogFragment extends DialogFragment {

    private int mMessageID;
    private CharSequence mMessage;

    public void setMessageID(final int messageID) {
        this.mMessageID = messageID;
    }

    public void setMessage(final CharSequence message) {
        this.mMessage = message;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_2fa_warning_title)
                .setPositiveButton(R.string.dialog_2fa_okay, null);

        // Text set through setMessage wins over a resource id; an id of 0 or less counts as unset,
        // so with neither given the alert has no message.
        if (mMessage != null) {
            builder.setMessage(mMessage);
        } else if (mMessageID > 0) {
            builder.setMessage(mMessageID);
        }

        return builder.create();
    }
}
