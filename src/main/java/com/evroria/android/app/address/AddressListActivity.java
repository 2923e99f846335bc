/*
 * Shows a paged list of the user's saved addresses, used either to pick an address during checkout
 * or to change a domain's Whois contact; the mode, domain, contact type and an optional preloaded
 * list come from intent extras in onCreate. Pages are fetched by loadAddresses through getAddress
 * and appended by updateAddressList to both the adapter and userAddressList. Further pages are
 * requested when a LoadMoreEvent arrives on the event bus. Picking a row stores or remembers an
 * address id in checkout mode, or sends a PUT for the domain's contact in Whois mode. Results go
 * back to the caller through sendResultToParentActivity, which bundles the loaded list, the
 * contact type and the chosen id.
 */
package com.evroria.android.app.address;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.evroria.android.api.json.AddressListParser;
import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.AddressGetListParams;
import com.evroria.android.api.request.params.UpdateDomainContactParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.app.BaseActivity;
import com.evroria.android.app.R;
import com.evroria.android.app.checkout.ChoosePaymentActivity;
import com.evroria.android.app.checkout.ExtendedAttributesActivity;
import com.evroria.android.event.ActionBarBackButtonEvent;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.HeaderBackButtonEvent;
import com.evroria.android.event.HeaderNextButtonEvent;
import com.evroria.android.event.LaunchCreateAddressEvent;
import com.evroria.android.event.LoadMoreEvent;
import com.evroria.android.model.Address;
import com.evroria.android.model.Domain;
import com.evroria.android.util.AccessTokenExpiredException;
import com.evroria.android.util.CartManager;
import com.evroria.android.util.Utility;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Used to update an existing address in a Whois type record
 * <p/>
 * Sends a modified domain contact update request
 * <p/>
 * Used to choose an address for a purchase
 */
public class AddressListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Mode values read from the "address_list_mode" extra; CHECKOUT_MODE has no initializer, so it
     * is 0, and both fields are public and non-final.
     */
    public static int WHOIS_MODE = 1;
    public static int CHECKOUT_MODE;

    /**
     * Number of addresses asked for per request; a page shorter than this marks the end of the
     * list.
     */
    private static final int PAGE_SIZE = 3;
    /**
     * Request code for AddressFormActivity, checked again in onActivityResult.
     */
    private static final int NEW_CONTACT = 1;

    private AddressListHeaderView addressListHeaderView;

    private ArrayList<Address> userAddressList;
    /**
     * Id of the address picked while a Whois contact type is set, or of a newly created address;
     * it is returned to the caller as the selected id.
     */
    private String userChoiceAddressId;

    private AddressListArrayAdapter addressListAdapter;
    /**
     * Stays at CHECKOUT_MODE (0) when no mode extra is given.
     */
    private Integer selectedMode = CHECKOUT_MODE;
    private ListView addressList;

    private Domain domain;
    /**
     * DEFAULT means plain checkout; any other value means the list is choosing an address for that
     * Whois contact type, which changes the header, the initial selection and what the Next button
     * does.
     */
    private Utility.ContactType contactType = Utility.ContactType.DEFAULT;

    /**
     * Offset sent as the "start" parameter of the next page request; after one full page of 3 it
     * is 3, and with a preloaded list of 5 it starts at 5.
     */
    private int start = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_list);

        Bundle extras;

        if (getIntent() != null) {
            extras = getIntent().getExtras();
        } else {
            extras = null;
        }

        if (extras != null) {
            if (extras.containsKey("com.evroria.extra.address_list_mode")) {
                selectedMode = extras.getInt("com.evroria.extra.address_list_mode");
            }

            if (extras.containsKey("com.evroria.extra.address_list_domain")) {
                domain = extras.getParcelable("com.evroria.extra.address_list_domain");
            }
        }

        headerView = findViewById(R.id.address_list_header_view);

        addressListHeaderView = new AddressListHeaderView(this);
        addressList = findViewById(R.id.address_list_list_view);

        addressList.setOnItemClickListener(this);
        addressList.setOnScrollListener(loadMoreListener());
        // The header view takes list position 0, which is why onItemClick subtracts one.
        addressList.addHeaderView(addressListHeaderView);

        // The contact type must be read before setupCheckoutView runs, because that method
        // branches on it.
        if (extras != null && extras.containsKey("com.evroria.extra.whois_address_type")) {
            contactType = (Utility.ContactType) extras.get("com.evroria.extra.whois_address_type");
            addressListHeaderView.hideText();
        }

        if (selectedMode == CHECKOUT_MODE) {
            setupCheckoutView();
        }

        if (selectedMode == WHOIS_MODE) {
            setupWhoisView();
        }

        // A list passed in by the caller is shown as is and paging resumes after its last item, so
        // those items are not fetched again.
        if (extras != null && extras.containsKey("com.evroria.extra.address_list_data")) {
            updateAddressList(extras.getParcelableArrayList("com.evroria.extra.address_list_data"));
            start = userAddressList.size();
            addressListHeaderView.hideLoading();
        } else {
            loadAddresses();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are delivered only between onStart and onStop, so button and load-more events
        // posted while stopped are not handled here.
        EventBus.getBus().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getBus().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shows the loading text again if a request is still in flight when the screen returns.
        if (loading) {
            addressListHeaderView.showLoading();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has a header view, so shift the position by one; the header itself picks nothing
        int adapterIndex = position - 1;
        if (adapterIndex < 0) {
            return;
        }
        Address address = addressListAdapter.getItem(adapterIndex);
        // Moves the highlight to the tapped row; notifyDataSetChanged redraws the rows so the
        // previous highlight is cleared.
        if (selectedMode == CHECKOUT_MODE || selectedMode == WHOIS_MODE) {
            addressListAdapter.setSelectedPosition(adapterIndex);
            addressListAdapter.notifyDataSetChanged();
        }

        if (selectedMode == CHECKOUT_MODE && address != null) {
            // With a contact type the choice is only remembered and the Save button revealed, so
            // it is returned later by nextButton; without one the id is stored through
            // Utility.setAddressId at once.
            if (contactType != Utility.ContactType.DEFAULT) {
                headerView.setNextButtonVisibility(true);
                userChoiceAddressId = address.getId();
            } else {
                Utility.setAddressId(this, address.getId());
            }
        }

        if (selectedMode == WHOIS_MODE && address != null) {
            // In Whois mode a tap sends the update for the domain immediately, with no
            // confirmation step.
            updateDomainContact(address.getId());
        }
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

    /* Override Methods */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new address from the form is appended and made the chosen id, then the activity
        // returns its result and finishes, so the caller gets the new address without another tap;
        // the result is sent even when the data carries no address extra.
        if (requestCode == NEW_CONTACT && resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("com.evroria.extra.address_data")) {
                Address address = (Address) Objects.requireNonNull(data.getExtras())
                        .get("com.evroria.extra.address_data");
                if (address != null) {
                    userChoiceAddressId = address.getId();
                    userAddressList.add(address);
                }
            }
            sendResultToParentActivity();
        }
    }


    /* Events */

    @Subscribe
    public void backHeaderButton(HeaderBackButtonEvent event) {
        finish();
    }

    @Subscribe
    public void nextButton(HeaderNextButtonEvent event) {
        // With a contact type, Next acts as Save and returns the chosen id; otherwise checkout
        // continues to extended attributes when the cart needs them, or straight to payment.
        if (contactType != Utility.ContactType.DEFAULT) {
            sendResultToParentActivity();
        } else {
            if (CartManager.getManager().containsTldsWithExtendedAttributes(this)) {
                startActivity(new Intent(this, ExtendedAttributesActivity.class));
            } else {
                startActivity(new Intent(this, ChoosePaymentActivity.class));
            }
        }
    }

    @Subscribe
    public void backButtonEvent(ActionBarBackButtonEvent event) {
        finish();
    }

    @Subscribe
    public void loadMoreEvent(LoadMoreEvent event) {
        loadAddresses();
    }

    @Subscribe
    public void launchCreateAddressEvent(LaunchCreateAddressEvent event) {
        // Checkout mode maps to the form's checkout mode; every other mode opens the form in
        // create mode.
        int mode = selectedMode == CHECKOUT_MODE ? AddressFormActivity.CHECKOUT_MODE : AddressFormActivity.CREATE_MODE;

        Intent intent = new Intent(this, AddressFormActivity.class);
        intent.putExtra("com.evroria.extra.form_mode", mode);
        intent.putExtra("com.evroria.extra.whois_address_type", contactType);
        startActivityForResult(intent, NEW_CONTACT);

        overridePendingTransition(R.anim.slide_up_modal_window, 0);
    }

    /* Private Methods */

    private void setupCheckoutView() {
        //noinspection ConstantConditions
        getSupportActionBar().hide();
        // The action bar is hidden just before this, so navigation in checkout relies on the
        // custom header's back and next buttons.
        trackMixpanelEvent("Checkout with Existing Address");
        addressListHeaderView.showCheckoutView();
        headerView = findViewById(R.id.address_list_header_view);
        headerView.setBackButtonVisibility(true);

        // For a Whois contact type the Next button reads Save and stays hidden until onItemClick
        // reveals it, so nothing can be saved before a row is picked; the subtitle names the
        // contact type.
        if (contactType != Utility.ContactType.DEFAULT) {
            headerView.setTitle(getResources().getString(R.string.whois).toUpperCase());
            headerView.setNextButtonTitle(getResources().getString(R.string.save));
            headerView.setNextButtonVisibility(false);

            headerView.setSubtitle(getText(Utility.getResIdByContactType(contactType)).toString());
        } else {
            headerView.setTitle(getResources().getString(R.string.purchase));
            headerView.setNextButtonTitle(getResources().getString(R.string.next));
            cartStatus();
        }
    }

    private void setupWhoisView() {
        // Whois mode hides the custom header and sets showBackButton instead; backButtonEvent
        // finishes the activity when an ActionBarBackButtonEvent arrives.
        showBackButton = true;
        addressListHeaderView.showWhoisView();
        headerView.setVisibility(View.GONE);
        LinearLayout baseLayout = findViewById(R.id.address_list_linear_layout);
        baseLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
    }

    private int getListItemLayout() {
        // Any mode other than checkout uses the Whois row layout.
        if (selectedMode == CHECKOUT_MODE) {
            return R.layout.address_list_item;
        } else {
            return R.layout.address_list_item_whois;
        }
    }

    private void updateDomainContact(String addressId) {
        // The loading text stays up until the PUT ends; if the access token has expired no request
        // is sent and the text is hidden again.
        addressListHeaderView.showLoading();

        UpdateDomainContactParams params = new UpdateDomainContactParams(this);
        params.add("address_id", addressId);

        try {
            putDomainAddress(params);
        } catch (AccessTokenExpiredException e) {
            addressListHeaderView.hideLoading();
        }
    }

    private void putDomainAddress(UpdateDomainContactParams params) throws AccessTokenExpiredException {
        // The path is built from the domain's name, so domain must have come in the
        // "address_list_domain" extra; a success status may still carry an error body, which
        // Utility.handleErrorFromSuccessResponse deals with.
        new ApiRequest(this).put("domain/" + domain.getName() + "/address", params, new JsonApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                addressListHeaderView.hideLoading();
                Utility.handleErrorFromSuccessResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                addressListHeaderView.hideLoading();
                Utility.showAlert(AddressListActivity.this,
                        AddressListActivity.this.getResources().getString(R.string.error),
                        "Could not update address");
            }
        });
    }

    private void loadAddresses() {
        // Once a short page has been seen, no further requests are sent.
        if (doneLoading) return;

        addressListHeaderView.showLoading();
        loading = true;

        AddressGetListParams params = new AddressGetListParams(this);
        // With start 3 and PAGE_SIZE 3 the request asks for the three items after the first three.
        params.add("start", Integer.toString(start));
        params.add("size", Integer.toString(PAGE_SIZE));

        ApiRequest request = new ApiRequest(this);
        try {
            getAddress(params, request);
        } catch (AccessTokenExpiredException e) {
            addressListHeaderView.hideLoading();
            loading = false;
        }
    }

    private void getAddress(AddressGetListParams params, ApiRequest request) throws AccessTokenExpiredException {
        request.get("address", params, new JsonApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // loading is cleared before the error check so an error body cannot leave the
                // indicator stuck; in that case start is unchanged, so the next load-more asks for
                // the same page again.
                loading = false;
                addressListHeaderView.hideLoading();

                if (Utility.handleErrorFromSuccessResponse(response)) return;

                AddressListParser addressListParser = new AddressListParser();
                addressListParser.parseResponse(response);

                // A first page of 3 moves start from 0 to 3; a second page of 2 sets doneLoading
                // and leaves start at 3, so later load-more events send no request.
                if (addressListParser.getAddressItemList().size() < PAGE_SIZE) {
                    doneLoading = true;
                } else {
                    start += PAGE_SIZE;
                }

                updateAddressList(addressListParser.getAddressItemList());

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                addressListHeaderView.hideLoading();
                Utility.showAlert(AddressListActivity.this, "Error", "Could not get List of Addresses");
                loading = false;
            }
        });

    }

    private void updateAddressList(List<Address> addresses) {
        // The first batch becomes the adapter's backing list; later batches are appended to it
        // with addAll.
        if (addressListAdapter == null) {
            addressListAdapter = new AddressListArrayAdapter(this, getListItemLayout(), addresses,
                    selectedMode);
            // A selection of -1 means no row is highlighted; leaving it null would make the
            // adapter highlight the first row it draws, which in plain checkout serves as a
            // default choice.
            if (contactType != Utility.ContactType.DEFAULT)
                addressListAdapter.setSelectedPosition(-1);
            addressList.setAdapter(addressListAdapter);
        } else {
            addressListAdapter.addAll(addresses);
            addressListAdapter.notifyDataSetChanged();
        }

        // userAddressList keeps its own copy of every batch so the full list can be returned in
        // the result and its size used as the paging offset.
        if (userAddressList == null) {
            userAddressList = new ArrayList<>();
        }

        userAddressList.addAll(addresses);

    }

    private void sendResultToParentActivity() {
        Intent intent = new Intent();
        // userChoiceAddressId stays null unless a row was picked with a contact type set or an
        // address was created.
        intent.putParcelableArrayListExtra("com.evroria.extra.address_list_data", userAddressList);
        intent.putExtra("com.evroria.extra.whois_address_type", contactType);
        intent.putExtra("com.evroria.extra.whois_selected_address_id", userChoiceAddressId);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
