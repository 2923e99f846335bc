package com.evroria.android.app.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.evroria.android.app.R;

/**
 * Asks whether the login attempt on the web page should be approved. The request itself stays in
 * the activity; the answer goes to the listener, which may be set after show().
 */
public class AuthorizeLoginDialogFragment extends DialogFragment {

    private AuthorizeLoginDialogListener mListener;

    public void setDialogListener(AuthorizeLoginDialogListener listener) {
        this.mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.authorize_login_title)
                .setMessage(R.string.authorize_login_message)
                .setPositiveButton(R.string.authorize_login_approve, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap before any listener is set only closes the dialog.
                        if (mListener != null) {
                            mListener.onApprove();
                        }
                    }
                })
                .setNegativeButton(R.string.authorize_login_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onDeny();
                        }
                    }
                });
        return builder.create();
    }

    public interface AuthorizeLoginDialogListener {
        void onApprove();

        void onDeny();
    }
}
