/*
 * Lets the user choose which saved address serves each of the four domain contact roles before
 * checkout continues. onCreate reads the address list from the launching intent, gives every role
 * except DEFAULT the signed-in user's default address id, and renders each role's card. Tapping a
 * card opens AddressListActivity for that role. The chosen id comes back through onActivityResult,
 * which updates the shared assignedContact map and redraws all four cards. The Next header event
 * saves the map through Utility and moves on to extended attributes or payment, passing along the
 * address list, which the picker may have refreshed.
 */
package com.evroria.android.app.address;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.evroria.android.app.BaseActivity;
import com.evroria.android.app.R;
import com.evroria.android.app.checkout.ChoosePaymentActivity;
import com.evroria.android.app.checkout.ExtendedAttributesActivity;
import com.evroria.android.event.ActionBarBackButtonEvent;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.HeaderBackButtonEvent;
import com.evroria.android.event.HeaderNextButtonEvent;
import com.evroria.android.model.Address;
import com.evroria.android.model.User;
import com.evroria.android.util.CartManager;
import com.evroria.android.util.CustomTypefaceSpan;
import com.evroria.android.util.UserInfoManager;
import com.evroria.android.util.Utility;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;

public class WhoisContactsActivity extends BaseActivity {
    /**
     * Request code for the address picker; onActivityResult acts only on results that carry this
     * code.
     */
    private static final int TAKE_CONTACT = 1;

    private TextView headerTextView;

    /**
     * Addresses that are shown and searched by id; the whole list is replaced when the picker
     * returns an updated one, so an address created there can be found.
     */
    private ArrayList<Address> userAddressList;
    /**
     * Maps each role to the id of its assigned address; a role with no entry renders as the
     * create-new prompt. Rendering, the result handler and the Next step all read this map.
     */
    private HashMap<Utility.ContactType, String> assignedContact;

    private WhoisContactView ownerView;
    private WhoisContactView billingView;
    private WhoisContactView technicalView;
    private WhoisContactView adminView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_whois_contacts);

        Bundle bundle;
        // A missing intent or missing extras leave the list empty rather than null, so
        // getAddressById can iterate without a null check.
        if (getIntent() != null) {
            bundle = getIntent().getExtras();
        } else {
            bundle = null;
        }

        if (bundle != null && bundle.containsKey("com.evroria.extra.address_list_data")) {
            userAddressList = bundle.getParcelableArrayList("com.evroria.extra.address_list_data");
        } else {
            userAddressList = new ArrayList<>();
        }

        // The screen draws its own header view below, so the action bar is hidden.
        getSupportActionBar().hide();

        assignedContact = new HashMap<>();
        User user = UserInfoManager.getInstance().getUser();
        // Every later lookup uses getId, so the defaults apply only when the whole chain is
        // non-null; otherwise every role starts unassigned.
        if (user != null && user.getDefaultAddress() != null && user.getDefaultAddress().getId() != null) {
            String userDefaultAddressId = user.getDefaultAddress().getId();
            // Also stores the default id through Utility before the user changes any role.
            Utility.setAddressId(this, userDefaultAddressId);
            for (final Utility.ContactType contactType : Utility.ContactType.values()) {
                // DEFAULT is the value onActivityResult uses when a result names no role, so it
                // never gets an entry here.
                if (contactType != Utility.ContactType.DEFAULT) {
                    assignedContact.put(contactType, userDefaultAddressId);
                }
            }
        }

        headerView = findViewById(R.id.whois_contacts_header_view);
        headerView.setTitle(getResources().getString(R.string.purchase));
        headerView.setNextButtonTitle(getResources().getString(R.string.next));
        headerView.setBackButtonVisibility(true);

        headerTextView = findViewById(R.id.whois_contacts_header_text_view);
        headerTextView.setText(Html.fromHtml(getResources().getString(R.string.whois_contacts_header_text)));

        ownerView = findViewById(R.id.whois_contacts_owner_view);
        billingView = findViewById(R.id.whois_contacts_billing_view);
        technicalView = findViewById(R.id.whois_contacts_technical_view);
        adminView = findViewById(R.id.whois_contacts_admin_view);

        ownerView.setWhoisContactTitleText(R.string.whois_contacts_owner_title_text);
        billingView.setWhoisContactTitleText(R.string.whois_contacts_billing_title_text);
        technicalView.setWhoisContactTitleText(R.string.whois_contacts_technical_title_text);
        adminView.setWhoisContactTitleText(R.string.whois_contacts_admin_title_text);

        // Must run after the four views are found and titled, because it writes into each of them.
        updateContactsRepresentation();

        setContactViewOnClickListener(ownerView, Utility.ContactType.OWNER);
        setContactViewOnClickListener(billingView, Utility.ContactType.BILLING);
        setContactViewOnClickListener(technicalView, Utility.ContactType.TECHNICAL);
        setContactViewOnClickListener(adminView, Utility.ContactType.ADMIN);

        cartStatus();
    }


    /**
     * Each card sends the same address list plus its own role to the picker. The role comes back
     * in the result, so one request code serves all four cards.
     */
    private void setContactViewOnClickListener(final WhoisContactView whoisContactView, final Utility.ContactType contactType) {
        whoisContactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WhoisContactsActivity.this, AddressListActivity.class);
                intent.putExtra("com.evroria.extra.address_list_mode", AddressListActivity.CHECKOUT_MODE);
                intent.putParcelableArrayListExtra("com.evroria.extra.address_list_data", userAddressList);
                intent.putExtra("com.evroria.extra.whois_address_type", contactType);
                startActivityForResult(intent, TAKE_CONTACT);
            }
        });
    }

    private void updateContactsRepresentation() {
        ownerView.setWhoisContactDetailsText(getAddressRepresentation(Utility.ContactType.OWNER), TextView.BufferType.SPANNABLE);
        billingView.setWhoisContactDetailsText(getAddressRepresentation(Utility.ContactType.BILLING), TextView.BufferType.SPANNABLE);
        technicalView.setWhoisContactDetailsText(getAddressRepresentation(Utility.ContactType.TECHNICAL), TextView.BufferType.SPANNABLE);
        adminView.setWhoisContactDetailsText(getAddressRepresentation(Utility.ContactType.ADMIN), TextView.BufferType.SPANNABLE);
    }

    /**
     * Builds two lines for one role. With a matching address, the first line is the name and the
     * second is street, city, state and postal code. With no match, the lines are the create-new
     * and tap-to-continue strings. Only the first line is bolded: for a name of "Ann Lee" the span
     * covers characters 0 to 7, so the newline and the second line keep the view's default font.
     */
    private SpannableStringBuilder getAddressRepresentation(Utility.ContactType contactType) {
        String contactId = assignedContact.get(contactType);
        Address assignedAddress = getAddressById(contactId);
        Typeface museoSans700 = ResourcesCompat.getFont(this, R.font.museo_sans_700);
        CharSequence contactName;
        SpannableStringBuilder detailsText = new SpannableStringBuilder();
        if (assignedAddress != null) {
            contactName = assignedAddress.getFirstName() + " " + assignedAddress.getLastName();
            detailsText.append(contactName + "\n");
            detailsText.append(assignedAddress.getAddress1() + " " +
                    assignedAddress.getCity() + " " + assignedAddress.getStateProvince() + " " + assignedAddress.getPostalCode());
        } else {
            contactName = getText(R.string.whois_contacts_create_new);
            detailsText.append(contactName + "\n");
            detailsText.append(getText(R.string.whois_contacts_tap_to_continue));
        }
        detailsText.setSpan(new CustomTypefaceSpan(museoSans700), 0, contactName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return detailsText;
    }

    /**
     * Linear search by id. A null contactId or a null address id never matches, so an unassigned
     * role, or an id not in the list, yields null and the create-new text.
     */
    private Address getAddressById(String contactId) {
        for (Address address : userAddressList) {
            if (contactId != null && address.getId() != null) {
                if (address.getId().equals(contactId)) {
                    return address;
                }
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or any other request code leaves the assignments unchanged.
        if (requestCode == TAKE_CONTACT && resultCode == Activity.RESULT_OK) {
            // DEFAULT marks a result that named no role; in that case, or when no selected id came
            // back, nothing is assigned.
            Utility.ContactType contactType = Utility.ContactType.DEFAULT;

            Bundle bundle = data.getExtras();

            if (data.hasExtra("com.evroria.extra.whois_address_type")) {
                contactType = (Utility.ContactType) bundle.get("com.evroria.extra.whois_address_type");
            }

            String addressId = null;
            if (data.hasExtra("com.evroria.extra.whois_selected_address_id")) {
                addressId = bundle.getString("com.evroria.extra.whois_selected_address_id");
            }

            if (contactType != Utility.ContactType.DEFAULT && addressId != null) {
                // The list is replaced before the id is stored, so getAddressById can find an
                // address that was created inside the picker.
                if (data.hasExtra("com.evroria.extra.address_list_data")) {
                    userAddressList = bundle.getParcelableArrayList("com.evroria.extra.address_list_data");
                }
                assignedContact.put(contactType, addressId);
                updateContactsRepresentation();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while the screen is started, so header and back events reach it only
        // while it is visible; onStop unregisters it.
        EventBus.getBus().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getBus().unregister(this);
    }

    @Subscribe
    public void backHeaderButton(final HeaderBackButtonEvent headerBackButtonEvent) {
        finish();
    }

    @Subscribe
    public void backButtonEvent(final ActionBarBackButtonEvent event) {
        finish();
    }

    @Subscribe
    public void nextButton(final HeaderNextButtonEvent event) {
        // Saves the whole role map so later checkout steps can read each role's address id. A role
        // that was never assigned and had no default is absent from the map.
        Utility.setAddressId(this, assignedContact);
        // If the cart has TLDs that need extended attributes, that form comes first; otherwise
        // checkout goes straight to payment. Both screens receive the current address list. This
        // activity is not finished here, so going back returns to it.
        if (CartManager.getManager().containsTldsWithExtendedAttributes(this)) {
            Intent intent = new Intent(this, ExtendedAttributesActivity.class);
            intent.putParcelableArrayListExtra("com.evroria.extra.address_list_data", userAddressList);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ChoosePaymentActivity.class);
            intent.putParcelableArrayListExtra("com.evroria.extra.address_list_data", userAddressList);
            startActivity(intent);
        }
    }

}
