/*
 * Shows a form for entering a contact address and posts it to the API as a new address, either
 * inside the checkout flow or as a stand-alone create screen. onCreate reads the intent extras for
 * an address to edit, the form mode and the contact type, sets up the header for that mode, wires
 * the fields and spinners, and then fills them from the edited address. The save menu item and the
 * header's next event both run validateFields, which calls saveAddress; buildParams turns the
 * fields and the spinner selections into request params. On a successful post, next decides
 * whether to return the created address to the caller, open the payment screen or just close.
 */
package com.evroria.android.app.address;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.bugsnag.android.Severity;
import com.evroria.android.Application;
import com.evroria.android.api.json.AddressResponseParser;
import com.evroria.android.api.json.ErrorParser;
import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.UpdateAddressParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.app.BaseActivity;
import com.evroria.android.app.HeaderActionBarView;
import com.evroria.android.app.R;
import com.evroria.android.app.checkout.ChoosePaymentActivity;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.HeaderBackButtonEvent;
import com.evroria.android.event.HeaderNextButtonEvent;
import com.evroria.android.model.Address;
import com.evroria.android.util.AccessTokenExpiredException;
import com.evroria.android.util.Utility;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for entering Address data and submitting it as a new Address.
 * Can affect cart-contact status.
 */
public class AddressFormActivity extends BaseActivity implements
		AdapterView.OnItemSelectedListener {

    private static final int PADDING = 30;
    private static final int DEFAULT_PHONE_CODE = 0;
	private static final int DEFAULT_COUNTRY_INDEX = 0;
	
	/**
	 * Left unassigned, so it is 0; it is also the default for selectedMode, so an intent without
	 * the form-mode extra opens in checkout mode.
	 */
	public static int CHECKOUT_MODE;
	public static int CREATE_MODE = 1;

	private Integer selectedMode = CHECKOUT_MODE;

	private Address address;
	private EditText firstNameEditText;
	private EditText lastNameEditText;
	private EditText jobTitleEditText;
	private EditText orgEditText;
	private EditText address1EditText;
	private EditText address2EditText;
	private EditText cityEditText;
	private EditText stateEditText;
	private EditText zipEditText;
	private EditText emailEditText;
	private EditText phoneNumberEditText;
	private EditText extEditText;
	private EditText faxNumberEditText;
	
	private Spinner countryNameSpinner;
	private ArrayAdapter<String> countryNames;
	private Spinner countryPhoneCodeSpinner;
	private ArrayAdapter<CharSequence> countryPhoneCodes;
	private Spinner countryFaxCodeSpinner;

	private String countryNameStr;
	private String phoneAddressCode;
	private String faxAddressCode;

	/**
	 * Any value other than DEFAULT means the form gathers a WHOIS contact during checkout, which
	 * changes the header text, skips storing the address id and returns the created address as the
	 * activity result.
	 */
	private Utility.ContactType contactType = Utility.ContactType.DEFAULT;
	
	/**
	 * Set from the parsed success response and handed back to the caller by next in WHOIS checkout
	 * mode.
	 */
	private Address createdAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_address_form);

		headerView = findViewById(R.id.address_form_header_view);

		// Get extras from intent
		Bundle extras = (getIntent() != null ? getIntent().getExtras() : null);
		if (extras != null) {
			if (extras.containsKey("com.evroria.address_to_edit")) {
				address = extras.getParcelable("com.evroria.address_to_edit");
			}

			if (extras.containsKey("com.evroria.extra.form_mode")) {
				selectedMode = extras.getInt("com.evroria.extra.form_mode");
			}

			if (extras.containsKey("com.evroria.extra.whois_address_type")) {
				this.contactType = (Utility.ContactType) extras.get("com.evroria.extra.whois_address_type");
			}
		}

		// The mode must be read before this branch because both setup methods and uiFix depend on
		// selectedMode.
		if (selectedMode == CHECKOUT_MODE) {
			setupCheckoutView();
		} else {
			setupCreateView();
		}

		setupFields();

		// Fields must be set up before they can be filled with the edited Address
		if (address != null) {
			try {
				populateFields();
			} catch (RuntimeException e) {
				Context context = Application.getAppContext();
				Toast toast = Toast.makeText(context, "Something is wrong with this address. Can't edit it.", Toast.LENGTH_LONG);
				toast.show();

				// Returning true from the callback lets the report go out, tagged as a warning
				// rather than an error.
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
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registered only while the activity is started, so the header's next and back events are
		// delivered just in that window; onStop must unregister to match.
		EventBus.getBus().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getBus().unregister(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_address_form, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.address_activity_save_menu_item:
			validateFields();
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The three spinners share this listener, so the spinner's view id decides which selection
		// field is updated; the phone and fax spinners use one adapter but keep separate codes.
		switch (parent.getId()) {
		case R.id.address_form_country_spinner:
			countryNameStr = (String) parent.getItemAtPosition(position);
			break;
		case R.id.address_form_country_phone_code_spinner:
			phoneAddressCode = (String) parent.getItemAtPosition(position);
			break;
		case R.id.address_form_country_fax_code_spinner:
			faxAddressCode = (String) parent.getItemAtPosition(position);
			break;
		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// nothing to do
	}

	@Subscribe
	public void nextButton(HeaderNextButtonEvent event) {
		validateFields();
	}

	@Subscribe
	public void backButton(HeaderBackButtonEvent event) {
		done();
	}

	/**
	 * Sets up the header for the checkout flow.
	 * Can change Cart-contact state or submit new Address data
	 */
	private void setupCheckoutView() {
        getSupportActionBar().hide();
        
        trackMixpanelEvent("Checkout with New Address");

        headerView.setBackButtonVisibility(true);

        // When going thru purchase with new WHOIS data...
		if (contactType != Utility.ContactType.DEFAULT) {
			headerView.setTitle(getResources().getString(R.string.whois).toUpperCase());
			headerView.setNextButtonTitle(getResources().getString(R.string.save));

			CharSequence subtitle = getText(Utility.getResIdByContactType(this.contactType));
			headerView.setSubtitle(subtitle.toString());
		}
		// When going thru purchase flow...
		else {
			headerView.setTitle(getResources().getString(R.string.purchase));
			headerView.setNextButtonTitle(getResources().getString(R.string.next));
			
			cartStatus();
		}
	}

	/**
	 * Sets up the header and background for creating new Address data.
	 */
	private void setupCreateView() {
		getSupportActionBar().hide();

		headerView.setStyle(HeaderActionBarView.WHITE_STYLE);
		headerView.setNextButtonTitle(getResources().getString(R.string.save));
		headerView.setBackButtonVisibility(true);
		headerView.setTitle(getString(R.string.new_address));

		LinearLayout addressFormLayout = findViewById(R.id.address_form_linear_layout);
		addressFormLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
	}

	private void setupFields() {
		firstNameEditText = findViewById(R.id.address_form_first_name_edit_text);
		lastNameEditText = findViewById(R.id.address_form_last_name_edit_text);
		emailEditText = findViewById(R.id.address_form_email_edit_text);

		jobTitleEditText = findViewById(R.id.address_form_job_title_edit_text);
		orgEditText = findViewById(R.id.address_form_org_edit_text);

		address1EditText = findViewById(R.id.address_form_address1_edit_text);
		address2EditText = findViewById(R.id.address_form_address2_edit_text);
		cityEditText = findViewById(R.id.address_form_city_edit_text);
		stateEditText = findViewById(R.id.address_form_state_edit_text);
		zipEditText = findViewById(R.id.address_form_zip_edit_text);

		phoneNumberEditText = findViewById(R.id.address_form_phone_number_edit_text);
		extEditText = findViewById(R.id.address_form_phone_ext_edit_text);
		faxNumberEditText = findViewById(R.id.address_form_fax_number_edit_text);
		
		// Setup Country Phone Codes Spinner
		this.countryPhoneCodes = ArrayAdapter.createFromResource(this,
				R.array.country_phone_codes,
				android.R.layout.simple_spinner_item);
		this.countryPhoneCodes
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		this.countryPhoneCodeSpinner = findViewById(R.id.address_form_country_phone_code_spinner);
		this.countryPhoneCodeSpinner.setAdapter(this.countryPhoneCodes);
		this.countryPhoneCodeSpinner.setOnItemSelectedListener(this);
		// Taken straight from item 0 so that a code exists even before the spinner reports its
		// first selection.
		this.phoneAddressCode = (String) this.countryPhoneCodes
				.getItem(DEFAULT_PHONE_CODE);

		this.countryFaxCodeSpinner = findViewById(R.id.address_form_country_fax_code_spinner);
		this.countryFaxCodeSpinner.setAdapter(this.countryPhoneCodes);
		this.countryFaxCodeSpinner.setOnItemSelectedListener(this);
		this.faxAddressCode = (String) this.countryPhoneCodes
				.getItem(DEFAULT_PHONE_CODE);

		// Setup Country Names Spinner
		this.countryNames = new ArrayAdapter<String>(
				this,
				android.R.layout.simple_spinner_item,
				Utility.getListOfCountries(this, true));
		this.countryNameSpinner = findViewById(R.id.address_form_country_spinner);
		this.countryNameSpinner.setAdapter(this.countryNames);
		this.countryNameSpinner.setOnItemSelectedListener(this);
		this.countryNameStr = this.countryNames.getItem(DEFAULT_COUNTRY_INDEX);
		
		// Set up Paddings and Background
		View scrollView = findViewById(R.id.address_form_scroll_view);
		uiFix(scrollView);
	}

	/**
	 * The loop reaches only EditTexts that are direct children of the scroll view's first child;
	 * in create mode the state, zip, phone, ext and fax fields also get the background and padding
	 * by reference, so they are styled whether or not the loop reached them. PADDING is in pixels,
	 * as setPadding takes pixels.
	 */
	private void uiFix(View view) {
		ViewGroup scrollView = (ViewGroup) view;
		ViewGroup scrollViewLinearLayout = (ViewGroup) scrollView.getChildAt(0);
		for (int i = 0; i < scrollViewLinearLayout.getChildCount(); i++) {
			if (scrollViewLinearLayout.getChildAt(i) instanceof EditText) {
				EditText editText = (EditText) scrollViewLinearLayout
						.getChildAt(i);
				if (selectedMode == CREATE_MODE) {
					editText.setBackgroundResource(R.drawable.light_gray_with_rounded_corners);
				}
				editText.setPadding(PADDING, PADDING, PADDING, PADDING);
			}
		}
		
		if (selectedMode == CREATE_MODE) {
			stateEditText
					.setBackgroundResource(R.drawable.light_gray_with_rounded_corners);
			stateEditText.setPadding(PADDING, PADDING, PADDING, PADDING);
			zipEditText
					.setBackgroundResource(R.drawable.light_gray_with_rounded_corners);
			zipEditText.setPadding(PADDING, PADDING, PADDING, PADDING);

			phoneNumberEditText
					.setBackgroundResource(R.drawable.light_gray_with_rounded_corners);
			phoneNumberEditText.setPadding(PADDING, PADDING, PADDING, PADDING);

			extEditText
					.setBackgroundResource(R.drawable.light_gray_with_rounded_corners);
			extEditText.setPadding(PADDING, PADDING, PADDING, PADDING);

			faxNumberEditText
					.setBackgroundResource(R.drawable.light_gray_with_rounded_corners);
			faxNumberEditText.setPadding(PADDING, PADDING, PADDING, PADDING);
		}
	}

	/**
	 * Null values are skipped so the field keeps its empty text; any RuntimeException thrown here
	 * is caught in onCreate, which shows a toast and reports it.
	 */
	private void populateFields() {
		if (address.getFirstName() != null) {
			firstNameEditText.setText(address.getFirstName());
		}

		if (address.getLastName() != null) {
			lastNameEditText.setText(address.getLastName());
		}

		if (address.getJobTitle() != null) {
			jobTitleEditText.setText(address.getJobTitle());
		}

		if (address.getOrganizationName() != null) {
			orgEditText.setText(address.getOrganizationName());
		}

		if (address.getAddress1() != null) {
			address1EditText.setText(address.getAddress1());
		}

		if (address.getAddress2() != null) {
			address2EditText.setText(address.getAddress2());
		}

		if (address.getCity() != null) {
			cityEditText.setText(address.getCity());
		}

		// Set current Country
		if (address.getCountry() != null) {
			// The stored country is searched in the second list and the same index is selected in
			// the named spinner list; an unknown country falls back to index 0.
			List<String> listOfCountries = Utility.getListOfCountries(this, false);
			int selectedCountryIndex = listOfCountries.indexOf(address.getCountry());

			if (selectedCountryIndex == -1) {
				selectedCountryIndex = 0;
			}

			countryNameSpinner.setSelection(selectedCountryIndex);
			countryNameStr = countryNames.getItem(selectedCountryIndex);
		}

		if (address.getStateProvince() != null) {
			stateEditText.setText(address.getStateProvince());
		}

		if (address.getPostalCode() != null) {
			zipEditText.setText(address.getPostalCode());
		}

		if (address.getPhone() != null) {
			// The stored phone is expected as code, dot, number. For example "44.2079460000"
			// splits into "44" and "2079460000". A phone without a dot leaves one element, so
			// index 1 throws and editing stops in onCreate's catch. A code missing from the
			// adapter gives position -1 for setSelection.
			String[] phoneNumber = address.getPhone().split("\\.");
			phoneNumberEditText.setText(phoneNumber[1]);
			countryPhoneCodeSpinner.setSelection(countryPhoneCodes
					.getPosition(phoneNumber[0]));
		}

		if (address.getPhoneExt() != null) {
			extEditText.setText(address.getPhoneExt());
		}

		if (address.getFax() != null) {
			String[] fax = address.getFax().split("\\.");
			faxNumberEditText.setText(fax[1]);
			countryFaxCodeSpinner.setSelection(countryPhoneCodes
					.getPosition(fax[0]));
		}
	}

	/**
	 * Each required field is checked in turn and marks its own error, so the user sees every
	 * failing field at once; a value must be at least two characters long, so "A" fails and "Al"
	 * passes. Job title, organization, address 2, ext and fax are not checked.
	 */
	private void validateFields() {
	    boolean hasErrors = false;

		if (TextUtils.isEmpty(firstNameEditText.getText().toString()) ||
				firstNameEditText.getText().length() <= 1) {
			firstNameEditText.setError("First Name is too short");
			hasErrors = true;
		}
		
		if (TextUtils.isEmpty(lastNameEditText.getText().toString()) ||
				lastNameEditText.getText().length() <= 1) {
			lastNameEditText.setError("Last Name is too short");
			hasErrors = true;
		}
		
		if (TextUtils.isEmpty(emailEditText.getText().toString()) ||
				emailEditText.getText().length() <= 1) {
			emailEditText.setError("Email can not be empty");
			hasErrors = true;
		}

		if (TextUtils.isEmpty(address1EditText.getText().toString()) ||
				address1EditText.getText().length() <= 1) {
			address1EditText.setError("Address can not be empty");
			hasErrors = true;
		}

		if (TextUtils.isEmpty(cityEditText.getText().toString()) ||
				cityEditText.getText().length() <= 1) {
			cityEditText.setError("City can not be empty");
			hasErrors = true;
		}

		if (TextUtils.isEmpty(stateEditText.getText().toString()) ||
				stateEditText.getText().length() <= 1) {
			stateEditText.setError("State can not be empty");
			hasErrors = true;
		}

		if (TextUtils.isEmpty(zipEditText.getText().toString()) ||
				zipEditText.getText().length() <= 1) {
			zipEditText.setError("Zip code can not be empty");
			hasErrors = true;
		}

		if (TextUtils.isEmpty(phoneNumberEditText.getText().toString()) ||
				phoneNumberEditText.getText().length() <= 1) {
			phoneNumberEditText.setError("Phone number can not be empty");
			hasErrors = true;
		}

		// An edited address goes to updateAddress; only a new one is posted by saveAddress, whose
		// expired-token exception is swallowed here.
		if (!hasErrors) {
			if (this.address != null) {
				updateAddress();
			} else {
				try {
					saveAddress();
				} catch (AccessTokenExpiredException e) {
					// do nothing
				}
			}
		}
	}

	private void updateAddress() {}

	private void saveAddress() throws AccessTokenExpiredException {
		UpdateAddressParams params = buildParams();
		ApiRequest apiRequest = new ApiRequest(this);
		apiRequest.post("address", params, new JsonApiResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				// The body is parsed only when this helper returns false for the success response.
				if (!Utility.handleErrorFromSuccessResponse(response)) {
					try {
						AddressResponseParser addressResponseParser = new AddressResponseParser();
						addressResponseParser.parseResponse(response);
						createdAddress = addressResponseParser.getAddress();

						if (response.has("id")) {
							// The address id is stored in every case except checkout with a WHOIS
							// contact type, where the address only goes back to the caller. next
							// runs only when the response carries an id, so a response without one
							// leaves the form open.
							if (selectedMode != CHECKOUT_MODE || contactType == Utility.ContactType.DEFAULT) {
								Utility.setAddressId(AddressFormActivity.this, response.getString("id"));
							}
							
							next();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable error, JSONObject response) {
				super.onFailure(statusCode, headers, error, response);

				// The error messages come from the failure body and are shown in an alert; the
				// form stays open so the user can retry.
				ErrorParser errorParser = new ErrorParser();
				errorParser.parseResponse(response);
				Utility.showErrorAlert(AddressFormActivity.this, errorParser.getErrorResponseMessages());
			}
		});
	}

	private UpdateAddressParams buildParams() {
		// The code string and the cleaned number are joined with a dot, the same format
		// populateFields splits on. With code "44" and input "20-7946 0000" the phone becomes
		// "44.2079460000".
		String phoneNum = phoneAddressCode
				+ "."
				+ formatPhoneNumber(phoneNumberEditText.getText()
						.toString());
		// When the fax field is empty the fax param repeats the phone value instead of being
		// blank.
		String fax = phoneNum;

		if (!TextUtils.isEmpty(faxNumberEditText.getText().toString())) {
			fax = faxAddressCode
					+ "."
					+ formatPhoneNumber(faxNumberEditText.getText()
							.toString());
		}

		UpdateAddressParams params = new UpdateAddressParams(this);

		// An edited address keeps its id and name; a new one is named from the first and last
		// names joined by a space, for example "Ann Lee".
		if (address != null) {
			params.add("id", address.getId());
			params.add("address_name", address.getAddressName());
		} else {
			params.add("address_name", firstNameEditText.getText().toString()
					+ " "
					+ lastNameEditText.getText().toString());
		}
		params.add("email", emailEditText.getText().toString());
		params.add("first_name", firstNameEditText.getText().toString());
		params.add("last_name", lastNameEditText.getText().toString());
		params.add("job_title", jobTitleEditText.getText().toString());
		params.add("organization", orgEditText.getText().toString());
		params.add("address_1", address1EditText.getText().toString());
		params.add("address_2", address2EditText.getText().toString());
		params.add("city", cityEditText.getText().toString());
		params.add("state", stateEditText.getText().toString());
		params.add("zip", zipEditText.getText().toString());
		List<String> listOfCountries = Utility.getListOfCountries(this, false);
		List<String> listOfNamedCountries = Utility.getListOfCountries(this, true);
		// The named country chosen in the spinner is translated to the matching entry of the other
		// list at the same index; if it is not found, no country param is sent.
		if (listOfNamedCountries.indexOf(countryNameStr) != -1) {
			params.add("country", listOfCountries.get(listOfNamedCountries.indexOf(countryNameStr)));
		}

		params.add("phone", phoneNum);
		params.add("phone_ext", extEditText.getText().toString());
		params.add("fax", fax);
		return params;
	}
	
	private void next() {
		// In WHOIS checkout the created address is returned as the result and the form closes; in
		// the purchase flow the payment screen opens on top without finishing this form; in create
		// mode the form just closes.
		if (selectedMode == CHECKOUT_MODE) {
			if (contactType != Utility.ContactType.DEFAULT) {
				Intent data = new Intent();
				data.putExtra("com.evroria.extra.address_data", createdAddress);
				setResult(RESULT_OK, data);
				
				done();
			} else { // When going thru purchase flow...
				startActivity(new Intent(this, ChoosePaymentActivity.class));
			}
		} else {
			done();
		}
	}

	/**
	 * finish comes first, then the transition override, so the form closes with no enter animation
	 * and slides down as it exits.
	 */
	private void done() {
		finish();
		overridePendingTransition(0, R.anim.slide_down_modal_window);
	}

	/**
	 * Remove all non-alphanumeric chars
	 * 
	 * @return will not have any symbols other than letters and digits
	 */
	private String formatPhoneNumber(String phoneNumber) {
		// Spaces, dashes, brackets and plus signs are all stripped, for example "(020) 7946-0000"
		// becomes "02079460000"; letters are kept.
		return phoneNumber.replaceAll("[^a-zA-Z0-9]", "");
	}
	
}
