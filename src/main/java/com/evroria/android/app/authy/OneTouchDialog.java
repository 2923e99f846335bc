/*
 * Shows a one-touch panel whose warning line, instruction text, button label and button background
 * follow the one-touch state read from AuthManager flags. onCreate works out that state,
 * onCreateView inflates the layout, binds the four views and applies the state, and updateUI
 * re-reads the flags later to refresh the views. onResume sizes the window to 88% of the screen
 * width, centered, and then tells the listener. The bottom button click and every dismissal are
 * also forwarded to the optional listener. show commits its own transaction and only logs if the
 * commit fails.
 */
package com.evroria.android.app.authy;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evroria.android.Application;
import com.evroria.android.app.R;
import com.evroria.android.util.AuthManager;

public class OneTouchDialog extends DialogFragment {

    private static final String TAG = "OneTouchDialog";

    private enum OneTouchState {DISABLED, NOT_REGISTERED, PENDING_APPROVE, CONFIRMED}
    /**
     * Set in onCreate before any view exists, so onCreateView can apply it at once; updateUI
     * overwrites it with a fresh reading.
     */
    private OneTouchState mOneTouchState;

    // UI-related
    private TextView mWarningTextView;
    /**
     * These view fields stay null until onCreateView has run, which is why setupView checks them
     * before touching any of them.
     */
    private TextView mInstructionTextView;
    private LinearLayout mBottomLayout;
    private TextView mBottomTextView;

    // Callbacks
    private OneTouchDialogListener mOneTouchDialogListener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The state must be known before onCreateView, since that method reads mOneTouchState to
        // fill in the views.
        setupOneTouchState();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null && dialog.getWindow() != null) {
            // requestFeature only takes effect before the dialog's content is set, so it is done
            // here, right after the base dialog is created.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));
        }
        return dialog;

    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Passing the container with the default attach flag matches DialogFragment's own
        // handling, where the container is null at this point.
        final View view = inflater.inflate(R.layout.one_touch_dialog, container);

        mWarningTextView = view.findViewById(R.id.oneTouchWarningTextView);
        mInstructionTextView = view.findViewById(R.id.oneTouchInstructionTextView);
        mBottomLayout = view.findViewById(R.id.oneTouchBottomLayout);
        mBottomTextView = view.findViewById(R.id.oneTouchBottomTextView);
        // The click listener reads mOneTouchDialogListener at click time, so a listener set after
        // the view exists is still used.
        if (mBottomLayout != null) {
            mBottomLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (mOneTouchDialogListener != null) {
                        mOneTouchDialogListener.onNextStepClicked();
                    }
                }
            });
        }
        // Applies the state computed in onCreate now that the views are bound.
        setupView(mOneTouchState);
        return view;
    }

    @Override
    public void onResume() {
        // Resize the dialog
        final Window window = getDialog().getWindow();
        if (window != null) {
            final Point size = new Point();
            // From Android R the window bounds come from WindowMetrics; older versions read the
            // default display's metrics instead. Either way size.x is the pixel width, e.g. 1080
            // gives (int) (1080 * 0.88) = 950.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final WindowMetrics metrics = window.getWindowManager().getCurrentWindowMetrics();
                size.x = metrics.getBounds().width();
                size.y = metrics.getBounds().height();
            } else {
                final Display display = window.getWindowManager().getDefaultDisplay();
                final DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                size.x = metrics.widthPixels;
                size.y = metrics.heightPixels;
            }
            // 88% of the screen width, height wraps content
            window.setLayout((int) (size.x * 0.88), WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        // The window is resized before the super call and the listener callback, so the listener
        // sees the final layout.
        super.onResume();
        if (mOneTouchDialogListener != null) {
            mOneTouchDialogListener.onResumeDialog();
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Runs on every dismissal, including cancel, since onCancel does nothing here. The super
        // call removes the fragment, also when back or a tap outside closed the dialog.
        super.onDismiss(dialog);
        if (mOneTouchDialogListener != null) {
            mOneTouchDialogListener.onDismissDialog();
        }
    }

    /**
     * Replaces the base show with a plain add-and-commit. commit throws IllegalStateException once
     * the host's state is saved; that exception is caught and logged, and the dialog is then
     * simply not shown.
     */
    @Override
    public void show(final FragmentManager manager, final String tag) {
        try {
            final FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (final IllegalStateException e) {
            Log.d(TAG, "Exception", e);
        }
    }

    /**
     * May be null; each callback site checks for null before calling.
     */
    public void setOneTouchDialogListener(final OneTouchDialogListener oneTouchDialogListener) {
        this.mOneTouchDialogListener = oneTouchDialogListener;
    }

    public OneTouchDialogListener getOneTouchDialogListener() {
        return mOneTouchDialogListener;
    }

    /**
     * Returns without changes until all four views are bound and the fragment is added, because
     * getString needs the fragment attached. Each state sets all four views, so switching states
     * leaves nothing from the previous one behind.
     */
    private void setupView(final OneTouchState state) {
        if (mWarningTextView == null
                || mInstructionTextView == null
                || mBottomLayout == null
                || mBottomTextView == null
                || !isAdded()) {
            return;
        }

        switch (state) {
            case DISABLED:
                mWarningTextView.setVisibility(View.VISIBLE);
                mInstructionTextView.setText(getString(R.string.one_touch_instruction));
                mBottomTextView.setText(getString(R.string.one_touch_go_to_evroria));
                mBottomLayout.setBackgroundResource(R.drawable.big_rounded_corners_gray_background);
                break;
            case NOT_REGISTERED:
                mWarningTextView.setVisibility(View.GONE);
                mInstructionTextView.setText(getString(R.string.one_touch_device_description));
                mBottomTextView.setText(getString(R.string.one_touch_register_device));
                mBottomLayout.setBackgroundResource(R.drawable.big_rounded_corners_orange_background);
                break;
            case PENDING_APPROVE:
                mWarningTextView.setVisibility(View.GONE);
                mInstructionTextView.setText(getString(R.string.one_touch_device_approve_instruction));
                mBottomTextView.setText(getString(R.string.one_touch_pending));
                mBottomLayout.setBackgroundResource(R.drawable.big_rounded_corners_gray_background);
                break;
            case CONFIRMED:
                mWarningTextView.setVisibility(View.GONE);
                mInstructionTextView.setText(R.string.one_touch_device_confirmed);
                mBottomTextView.setText(getString(R.string.one_touch_view_requests));
                mBottomLayout.setBackgroundResource(R.drawable.big_rounded_corners_orange_background);
                break;
        }

    }

    /**
     * Set one touch state based on the AuthManager flags
     */
    private void setupOneTouchState() {
        // Later checks overwrite earlier ones, so the order gives precedence CONFIRMED over
        // PENDING_APPROVE over NOT_REGISTERED over DISABLED. For example, with both the enabled
        // and the pending flag true, the result is PENDING_APPROVE.
        mOneTouchState = OneTouchState.DISABLED;
        if (AuthManager.isOneTouchEnabled(Application.getAppContext())) {
            mOneTouchState = OneTouchState.NOT_REGISTERED;
        }
        if (AuthManager.isOneTouchDeviceRegistrationPending(Application.getAppContext())) {
            mOneTouchState = OneTouchState.PENDING_APPROVE;
        }
        if (AuthManager.isOneTouchRegistrationConfirmed(Application.getAppContext())) {
            mOneTouchState = OneTouchState.CONFIRMED;
        }
    }

    /**
     * Shows the pending look without reading the AuthManager flags and without changing
     * mOneTouchState, so a later updateUI can switch it back.
     */
    public void forceUpdateUI() {
        setupView(OneTouchState.PENDING_APPROVE);
    }

    /**
     * Re-reads the flags, then redraws; before onCreateView, or when not added, only the state is
     * updated.
     */
    public void updateUI() {
        setupOneTouchState();
        setupView(mOneTouchState);
    }

    /**
     * Implemented by the host and set through setOneTouchDialogListener; this class calls
     * onNextStepClicked on a button click, onResumeDialog after each resume and onDismissDialog
     * after each dismissal.
     */
    public interface OneTouchDialogListener {

        void onDismissDialog();

        void onResumeDialog();

        void onNextStepClicked();

        void onNextStepClickedFinalStep();
    }

}
