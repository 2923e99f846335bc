/*
 * Dialog listing the actions for one cart item: its registration period, its whois-guard state and
 * removal. The whois-guard row is left out when the item's TLD does not allow it, so the list has
 * three or two rows. A tapped row is mapped to a CartItemOptions value and passed to the host
 * activity when it implements CartItemDialogListener, after which the dialog closes. setCartItem
 * must be called before the view is created, since setupView and the click mapping both read the
 * item.
 */
package com.evroria.android.app.cart;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.bugsnag.android.Severity;
import com.evroria.android.app.R;
import com.evroria.android.model.CartItem;
import com.evroria.android.util.Utility;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class CartItemDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    /**
     * Set through setCartItem before showing; when null, setupView leaves the list empty and only
     * logs.
     */
    private CartItem cartItem;

    public CartItemDialog() {
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requireNonNull throws if the dialog has no window; that case is reported to Bugsnag and
        // the dialog is still returned, with its title.
        try {
            Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        } catch (final NullPointerException e) {
            Bugsnag.notify(e, new OnErrorCallback() {
                @Override
                public boolean onError(final Event event) {
                    // report as a warning rather than an error
                    event.setSeverity(Severity.WARNING);
                    return true; // return 'true' to continue normal error handling
                }
            });
        }
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.cart_item_dialog, container);
        listView = view.findViewById(R.id.cart_item_dialog_list_view);
        // This dialog is the list's click listener, so every row tap arrives in onItemClick.
        listView.setOnItemClickListener(this);

        setupView();

        return view;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // A host activity that does not implement the listener gets nothing, and the dialog stays
        // open since the dismiss call is inside this branch.
        if (getActivity() instanceof CartItemDialogListener) {
            final CartItemDialogListener listener = (CartItemDialogListener) getActivity();
            switch (position) {
                case 0: // registration
                    listener.onOptionSelected(CartItemOptions.REGISTRATION);
                    break;
                // Position 1 is the whois row in the three-row list but the remove row in the
                // two-row list, so the TLD check is repeated to tell them apart.
                case 1: // whois, or remove when the TLD has no whois row
                    removeOrWhoisGuardRow(listener);
                    break;
                // Reached only in the three-row list, where remove is the third row.
                case 2: // remove
                    listener.onOptionSelected(CartItemOptions.REMOVE);
                    break;
            }
            // dismissAllowingStateLoss does not throw when the host's state is already saved.
            dismissAllowingStateLoss();
        }
    }

    public void setCartItem(final CartItem cartItem) {
        this.cartItem = cartItem;
    }

    /**
     * Must give the same TLD answer as setupView did, or a tap on row 1 would act on the wrong
     * option.
     */
    private void removeOrWhoisGuardRow(final CartItemDialogListener listener) {
        final String tld = Utility.getTld(cartItem.getName());
        if (Utility.tldDoesNotAllowWhoisGuard(getActivity(), tld)) {
            listener.onOptionSelected(CartItemOptions.REMOVE);
        } else {
            listener.onOptionSelected(CartItemOptions.WHOIS);
        }
    }

    private void setupView() {
        if (cartItem == null) {
            Log.e(CartItemDialog.class.toString(), "Cart items is empty");
            return;
        }

        // The duration both picks the plural form and fills the count, e.g. a duration of 2 yields
        // the plural wording with 2 in it.
        final String for_text = getResources().getQuantityString(
                R.plurals.registered_for_years, cartItem.getDuration(), cartItem.getDuration());
        final String registration_for = getResources().getString(R.string.registration_for, for_text);
        final String whois_guard = getResources().getString(R.string.whois_guard_x,
                cartItem.getWhoisGuard() ? getResources().getString(R.string.on) : getResources().getString(R.string.off));
        final String remove = getResources().getString(R.string.remove);
        List<String> items = Arrays.asList(registration_for, whois_guard, remove);

        final String tld = Utility.getTld(cartItem.getName());
        final boolean tldDoesNotAllowWhoisGuard = Utility.tldDoesNotAllowWhoisGuard(getActivity(), tld);
        // Drops the whois-guard row, leaving registration at 0 and remove at 1, which onItemClick
        // and getView both rely on.
        if (tldDoesNotAllowWhoisGuard) {
            items = Arrays.asList(registration_for, remove);
        }

        // The anonymous adapter captures tldDoesNotAllowWhoisGuard to know which index holds the
        // remove row.
        listView.setAdapter(new ArrayAdapter<String>(
                getActivity(), R.layout.cart_item_dialog_list_item, items) {
            @NonNull
            @Override
            public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
                final TextView textView = (TextView) super.getView(position, convertView, parent);
                // the last row ("remove") is shown in red
                if (tldDoesNotAllowWhoisGuard && position == 1 ||
                        !tldDoesNotAllowWhoisGuard && position == 2) {
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                } else {
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                }
                return textView;
            }
        });
    }

    public interface CartItemDialogListener {
        void onOptionSelected(CartItemOptions option);
    }

    public enum CartItemOptions {
        REGISTRATION, WHOIS, REMOVE
    }
}
