/*
 * Collects the extra registry attributes that some domain endings need before checkout, showing
 * only the form sections for endings the cart reports, then turning the answers into JSON stored
 * with the cart. onCreate calls one setup method per ending. Each returns at once unless
 * CartManager reports that ending; otherwise it reveals its layout, fills its spinners and keeps
 * references to its inputs in fields. When the header's Next event arrives, nextButton repeats the
 * same checks, calls the matching save methods, each of which builds a key/value map, wraps it
 * with generateExtendedAttributeJson and adds it to the cart's extended attributes, and then opens
 * ChoosePaymentActivity with the address list received from the previous screen. onResume clears
 * those attributes, and the bus registration in onStart and onStop limits header events to the
 * time the screen is visible.
 */
package com.evroria.android.app.checkout;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.evroria.android.app.BaseActivity;
import com.evroria.android.app.HeaderActionBarView;
import com.evroria.android.app.R;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.HeaderBackButtonEvent;
import com.evroria.android.event.HeaderNextButtonEvent;
import com.evroria.android.model.Address;
import com.evroria.android.util.CartManager;
import com.evroria.android.util.Utility;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setup and save methods come in pairs, one pair per domain ending. A save method reads fields
 * that only its setup method assigns, so each pair and the matching branch in nextButton must
 * guard on exactly the same containsTld string.
 */
public class ExtendedAttributesActivity extends BaseActivity {

    /**
     * Spinners for the .us section. saveUsAttrs does not read their display text; it maps each
     * selected position to an entry of a separately built value list.
     */
    private Spinner usRegNexus;
    private Spinner usCountries;
    private Spinner usPurpose;

    private LinearLayout usLayout;

    private Integer usRegNexusValue;
    private Integer usCountryValue;
    private Integer usPurposeValue;

    /**
     * Checkbox states are turned into YES or NO strings by saveEuAttrs, so an unchecked box still
     * produces an entry.
     */
    private CheckBox euWhoisCheckbox;
    private CheckBox euDeleteCheckbox;

    private LinearLayout euLayout;

    private EditText nuOrgNoEditText;

    private LinearLayout nuLayout;

    /**
     * First of four UK sections with the same shape. Each UK ending has its own spinner and text
     * fields, so a cart holding several UK endings shows one section per ending and saves one
     * entry per ending.
     */
    private Spinner ukLegalSpinner;

    private EditText ukCoIdEditText;
    private EditText ukRegisterForEditText;

    private LinearLayout ukLayout;

    private Spinner meUkLegalSpinner;

    private EditText meUkCoIdEditText;
    private EditText meUkRegisterForEditText;

    private LinearLayout meUkLayout;

    private Spinner coUkLegalSpinner;

    private EditText coUkCoIdEditText;
    private EditText coUkRegisterForEditText;

    private LinearLayout coUkLayout;

    private Spinner orgUkLegalSpinner;

    private EditText orgUkCoIdEditText;
    private EditText orgUkRegisterForEditText;

    private LinearLayout orgUkLayout;

    /**
     * The three AU sections share the au_reg_type list but save under different key prefixes,
     * COMAU, NETAU and ORGAU.
     */
    private Spinner comAuRegTypeSpinner;

    private EditText comAuRegIdEditText;

    private LinearLayout comAuLayout;

    private Spinner netAuRegTypeSpinner;

    private EditText netAuRegIdEditText;

    private LinearLayout netAuLayout;

    private Spinner orgAuRegTypeSpinner;

    private EditText orgAuRegIdEditText;

    private LinearLayout orgAuLayout;

    /**
     * The Spanish sections use the static esTypes array as both display and stored values, so a
     * spinner position is also a direct index into esTypes.
     */
    private Spinner esRegTypeSpinner;

    private EditText esRegIdEditText;

    private LinearLayout esLayout;

    private Spinner comEsRegTypeSpinner;

    private EditText comEsRegIdEditText;

    private LinearLayout comEsLayout;

    private Spinner nomEsRegTypeSpinner;

    private EditText nomEsRegIdEditText;

    private LinearLayout nomEsLayout;

    private Spinner orgEsRegTypeSpinner;

    private EditText orgEsRegIdEditText;

    private LinearLayout orgEsLayout;

    private CheckBox deDeletionCheckBox;

    private LinearLayout deLayout;

    /**
     * Checked means the registrant is an individual. It decides both which FR sub-layout is
     * visible and which branch saveFrAttrs takes.
     */
    private CheckBox frCoIndvCheckBox;
    /**
     * Read only in the individual branch of saveFrAttrs, where it becomes the birth-date string.
     */
    private DatePicker frBirthDateDatePicker;
    private Spinner frBirthPlaceSpinner;
    private EditText frPostalCode;

    private EditText frLegalIdEditText;
    private EditText frTradeNumberEditText;
    private EditText frDunsNumberEditText;
    private EditText frRegistrantLocalEditText;
    private EditText frJournalDateEditText;
    private EditText frJournalNumberEditText;
    private EditText frJournalPageEditText;

    private LinearLayout frLayout;

    /**
     * Shown while frCoIndvCheckBox is checked, with frCoLayout hidden, and the other way round
     * when it is unchecked.
     */
    private LinearLayout frIndvLayout;

    private LinearLayout frCoLayout;

    private Spinner caTypeSpinner;

    private Spinner caLanguageSpinner;

    private LinearLayout caLayout;

    /**
     * Its selection decides whether the entity-type and form-of-identity fields are shown and
     * whether saveAsiaAttrs includes them.
     */
    private Spinner asiaContactTypeSpinner;

    private EditText asiaLocalityEditText;

    private EditText asiaEntityTypeEditText;

    private EditText asiaFormOfIdEditText;

    private EditText asiaFormOfIdNumberEditText;

    private EditText asiaOtherEntityEditText;

    private EditText asiaOtherIdEditText;

    private LinearLayout asiaLayout;

    private EditText sgIdEditText;

    private LinearLayout sgLayout;

    private EditText comsgIdEditText;

    private LinearLayout comsgLayout;

    // data
    private static final String[] esTypes = new String[]{"ALIENID", "GENERICID", "VATID"};
    private static final String[] caWhoisTypes = new String[]{"Full", "Private"};
    /**
     * Order matters here: the spinner adapter is built from this array, so position 0, CED, is the
     * initial selection, and saveAsiaAttrs indexes this same array with the spinner position.
     */
    private static final String[] asiaContactTypes = new String[]{"CED", "CEA"};


    // data from previous view
    private ArrayList<Address> userAddressList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extended_attributes);

        // Hidden because the header view set up below supplies the title and the back and next
        // controls for this screen.
        getSupportActionBar().hide();

        // Set fixed header
        headerView = findViewById(R.id.extended_attributes_header_view);
        headerView.setTitle(getResources().getString(R.string.purchase));
        headerView.setNextButtonTitle(getResources().getString(R.string.next));
        headerView.setBackButtonVisibility(true);

        cartStatus();

        // setup us view
        setupUsView();
        // Every setup method is called whatever the cart holds. Each one checks the cart itself
        // and leaves its fields null when its ending is absent.
        setupEuView();

        // setup nu view
        setupNuView();

        // setup uk views
        setupUkView();
        setupCoUkView();
        setupMeUkView();
        setupOrgUkView();

        // setup au views
        setupComAuView();
        setupNetAuView();
        setupOrgAuView();

        // setup es view
        setupEsView();

        // setup nomes view
        setupNomEsView();

        // setup comes view
        setupComEsView();

        // setup orges view
        setupOrgEsView();

        // setup de view
        setupDeView();

        // setup fr view
        setupFrView();

        // setup ca view
        setupCAView();

        // setup asia view
        setupAsiaView();

        // setup sg
        setupSg();

        // setup comsg
        setupComSg();

        // The address list is only carried through: it is read here and passed on unchanged to
        // ChoosePaymentActivity in nextButton. It stays null when the intent has no extras or
        // lacks the key.
        Bundle b = null;
        if (getIntent() != null) {
            b = getIntent().getExtras();
        }
        if (b != null && getIntent().getExtras().containsKey("com.evroria.extra.address_list_data")) {
            userAddressList = b.getParcelableArrayList("com.evroria.extra.address_list_data");
        }

    }

    /////////////////////// Lifecycle calls

    @Override
    protected void onStart() {
        super.onStart();
        // Registering on start and unregistering on stop means header back and next events reach
        // this activity only while it is visible, and the bus drops its reference once the
        // activity stops.
        EventBus.getBus().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getBus().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Save methods only append to the cart's extended attributes. Clearing them whenever this
        // screen comes back to the foreground means a second press of Next, after returning from
        // the payment screen, builds the entries again from scratch instead of adding to the old
        // ones.
        CartManager.getManager().clearExtendedAttributes();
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

    ///////////////////////////// Event Handlers

    @Subscribe
    public void headerBackButton(HeaderBackButtonEvent e) {
        // Closes this screen without saving anything entered in the form.
        finish();
    }

    /**
     * The checks here mirror the guards in the setup methods, so each save method only runs when
     * its fields were assigned. Entries are appended in this fixed order, one per ending present,
     * and no input is checked before the payment screen opens.
     */
    @Subscribe
    public void nextButton(HeaderNextButtonEvent e) {

        // save attributes
        if (CartManager.getManager().containsTld("us")) {
            saveUsAttrs();
        }

        // EU eligible whois views
        if (CartManager.getManager().containsTld("eu")) {
            saveEuAttrs();
        }

        // NU eligible view
        if (CartManager.getManager().containsTld("nu")) {
            saveNuAttrs();
        }

        // UK eligible views
        if (CartManager.getManager().containsTld("uk")) {
            saveUkAttrs();
        }
        if (CartManager.getManager().containsTld("co.uk")) {
            saveCoUkAttrs();
        }
        if (CartManager.getManager().containsTld("me.uk")) {
            saveMeUkAttrs();
        }
        if (CartManager.getManager().containsTld("org.uk")) {
            saveOrgUkAttrs();
        }

        // AU eligible views
        if (CartManager.getManager().containsTld("com.au")) {
            saveComAuAttrs();
        }
        if (CartManager.getManager().containsTld("net.au")) {
            saveNetAuAttrs();
        }
        if (CartManager.getManager().containsTld("org.au")) {
            saveOrgAuAttrs();
        }

        // ES eligible views
        if (CartManager.getManager().containsTld("es")) {
            saveEsAttrs();
        }
        if (CartManager.getManager().containsTld("nom.es")) {
            saveNomEsAttrs();
        }
        if (CartManager.getManager().containsTld("com.es")) {
            saveComEsAttrs();
        }
        if (CartManager.getManager().containsTld("org.es")) {
            saveOrgEsAttrs();
        }

        // DE eligible views
        if (CartManager.getManager().containsTld("de")) {
            saveDeAttrs();
        }

        // FR eligible views
        if (CartManager.getManager().containsTld("fr")) {
            saveFrAttrs();
        }

        // CA eligible views
        if (CartManager.getManager().containsTld("ca")) {
            saveCaAttrs();
        }

        // Asia eligible views
        if (CartManager.getManager().containsTld("asia")) {
            saveAsiaAttrs();
        }

        // SG eligible views
        if (CartManager.getManager().containsTld("sg")) {
            saveSgAttrs();
        }

        // COM.SG eligible views
        if (CartManager.getManager().containsTld("com.sg")) {
            saveComSgAttrs();
        }

        // Starts the payment screen without finishing this one, so Back from payment returns here,
        // where onResume clears the attributes built above.
        Intent intent = new Intent(this, ChoosePaymentActivity.class);
        intent.putParcelableArrayListExtra("com.evroria.extra.address_list_data", userAddressList);
        startActivity(intent);
    }

    /**
     * Wraps one ending's answers as an object with "tld" and "attributes" keys. For example, tld
     * "eu" with the whois box checked and the delete box unchecked gives
     * {"tld":"eu","attributes":{"EUAgreeWhoisPolicy":"YES","EUAgreeDeletePolicy":"NO"}}. Key order
     * inside attributes follows HashMap iteration, not the order of the put calls.
     */
    private JSONObject generateExtendedAttributeJson(String tld, HashMap<String, String> map) {
        JSONObject json = new JSONObject();

        try {
            json.put("tld", tld);

            JSONObject object = new JSONObject();
            // Copies each map entry into the nested object. An empty map still produces an
            // "attributes" key holding an empty object.
            Iterator it = map.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, String> pairs = (Map.Entry) it.next();
                object.put(pairs.getKey(), pairs.getValue());
            }

            json.put("attributes", object);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;

    }


    ////////////////////////// one view for each domain type

    private void setupUsView() {
        // Returning here leaves usLayout and the three spinners null; saveUsAttrs is only reached
        // under the same check in nextButton.
        if (CartManager.getManager().containsTld("us") == false) {  // Field not needed
            return;
        }

        usLayout = findViewById(R.id.extended_attributes_us_layout);
        usLayout.setVisibility(View.VISIBLE);

        // The list built with true feeds the spinner, while saveUsAttrs rebuilds the same resource
        // with false and indexes it by the selected position. Both lists must therefore stay the
        // same length and order.
        List<String> usRegNexusList = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.reg_nexus, true);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, usRegNexusList);
        usRegNexus = findViewById(R.id.extended_attributes_us_reg_nexus_spinner);
        usRegNexus.setAdapter(arrayAdapter);

        // Displayed from getListOfCountries, while saveUsAttrs reads R.array.countries with false.
        // The selected position only maps to the intended value if these two lists line up entry
        // for entry.
        List<String> usCountriesList = Utility.getListOfCountries(this, true);
        arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, usCountriesList);
        usCountries = findViewById(R.id.extended_attributes_us_country_spinner);
        usCountries.setAdapter(arrayAdapter);

        List<String> usPurposeList = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.reg_purpose, true);
        arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, usPurposeList);
        usPurpose = findViewById(R.id.extended_attributes_us_purpose_spinner);
        usPurpose.setAdapter(arrayAdapter);

    }

    private void saveUsAttrs() {
        HashMap<String, String> attrs = new HashMap<String, String>();
        List<String> dataList;

        // Position N of a spinner selects entry N of the value list; picking the third displayed
        // entry, for example, stores dataList.get(2).
        dataList = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.reg_nexus, false);
        attrs.put("RegistrantNexus", dataList.get(usRegNexus.getSelectedItemPosition()));

        dataList = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.countries, false);
        attrs.put("RegistrantNexusCountry", dataList.get(usCountries.getSelectedItemPosition()));

        dataList = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.reg_purpose, false);
        attrs.put("RegistrantPurpose", dataList.get(usPurpose.getSelectedItemPosition()));

        JSONObject jsonObj = generateExtendedAttributeJson("us", attrs);

        // Appends rather than replaces, which is why onResume clears the collection before the
        // screen is used again.
        CartManager.getManager().getExtendedAttributes().put(jsonObj);
    }

    private void setupEuView() {
        if (CartManager.getManager().containsTld("eu") == false) {  // Field not needed
            return;
        }

        euLayout = findViewById(R.id.extended_attributes_eu_layout);
        euLayout.setVisibility(View.VISIBLE);

        euWhoisCheckbox = findViewById(R.id.extended_attributes_eu_whois_checkbox);
        euDeleteCheckbox = findViewById(R.id.extended_attributes_eu_delete_checkbox);

    }

    private void saveEuAttrs() {
        HashMap<String, String> attrs = new HashMap<String, String>();

        // Checked boxes become "YES" and unchecked ones "NO", so both keys are always present in
        // the saved entry.
        attrs.put("EUAgreeWhoisPolicy", euWhoisCheckbox.isChecked() ? "YES" : "NO");
        attrs.put("EUAgreeDeletePolicy", euDeleteCheckbox.isChecked() ? "YES" : "NO");

        JSONObject jsonObj = generateExtendedAttributeJson("eu", attrs);

        CartManager.getManager().getExtendedAttributes().put(jsonObj);
    }

    private void setupNuView() {
        if (CartManager.getManager().containsTld("nu") == false) {
            return;
        }

        nuLayout = findViewById(R.id.extended_attributes_nu_layout);
        nuLayout.setVisibility(View.VISIBLE);

        nuOrgNoEditText = findViewById(R.id.extended_attributes_nu_org_no);
    }

    private void saveNuAttrs() {
        HashMap<String, String> attrs = new HashMap<String, String>();

        // The text is sent as typed, including an empty string when the field is left blank.
        attrs.put("NUOrgNo", nuOrgNoEditText.getText().toString());

        JSONObject jsonObj = generateExtendedAttributeJson("nu", attrs);

        CartManager.getManager().getExtendedAttributes().put(jsonObj);
    }

    private void setupUkView() {
        if (CartManager.getManager().containsTld("uk") == false) {
            return;
        }

        ukLayout = findViewById(R.id.extended_attributes_uk_layout);
        ukLayout.setVisibility(View.VISIBLE);

        // The same uk_legal_types resource backs all four UK spinners, each with its own adapter
        // instance and its own value lookup at save time.
        List<String> legalTypesList = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.uk_legal_types, true);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, legalTypesList);
        ukLegalSpinner = findViewById(R.id.extended_attributes_uk_legal_spinner);
        ukLegalSpinner.setAdapter(arrayAdapter);

        ukCoIdEditText = findViewById(R.id.extended_attributes_uk_company_id_edit_text);
        ukRegisterForEditText = findViewById(R.id.extended_attributes_uk_register_for_edit_text);

    }

    private void saveUkAttrs() {
        HashMap<String, String> attrs = new HashMap<String, String>();
        List<String> dataList;

        dataList = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.uk_legal_types, false);
        // The value list is built with false and indexed by the spinner position, relying on it
        // lining up with the true list used for display.
        attrs.put("LegalType", dataList.get(ukLegalSpinner.getSelectedItemPosition()));

        // These keys are identical across all four UK endings; only the tld string passed to
        // generateExtendedAttributeJson tells the entries apart.
        attrs.put("CompanyID", ukCoIdEditText.getText().toString());
        attrs.put("Registeredfor", ukRegisterForEditText.getText().toString());

        JSONObject jsonObj = generateExtendedAttributeJson("uk", attrs);

        CartManager.getManager().getExtendedAttributes().put(jsonObj);
    }

    private void setupCoUkView() {
        if (CartManager.getManager().containsTld("co.uk") == false) {
            return;
        }

        coUkLayout = findViewById(R.id.extended_attributes_couk_layout);
        coUkLayout.setVisibility(View.VISIBLE);

        List<String> legalTypesList = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.uk_legal_types, true);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, legalTypesList);
        coUkLegalSpinner = findViewById(R.id.extended_attributes_couk_legal_spinner);
        coUkLegalSpinner.setAdapter(arrayAdapter);

        coUkCoIdEditText = findViewById(R.id.extended_attributes_couk_company_id_edit_text);
        coUkRegisterForEditText = findViewById(R.id.extended_attributes_couk_register_for_edit_text);
    }

    private void saveCoUkAttrs() {
        HashMap<String, String> attrs = new HashMap<String, String>();
        List<String> dataList;

        dataList = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.uk_legal_types, false);
        attrs.put("LegalType", dataList.get(coUkLegalSpinner.getSelectedItemPosition()));

        attrs.put("CompanyID", coUkCoIdEditText.getText().toString());
        attrs.put("Registeredfor", coUkRegisterForEditText.getText().toString());

        // The tld string here must match the one tested in setupCoUkView and nextButton so the
        // entry is tied to the right ending.
        JSONObject jsonObj = generateExtendedAttributeJson("co.uk", attrs);

        CartManager.getManager().getExtendedAttributes().put(jsonObj);
    }

    private void setupMeUkView() {
        if (CartManager.getManager().containsTld("me.uk") == false) {
            return;
        }

        meUkLayout = findViewById(R.id.extended_attributes_meuk_layout);
        meUkLayout.setVisibility(View.VISIBLE);

        List<String> legalTypesList = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.uk_legal_types, true);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, legalTypesList);
        meUkLegalSpinner = findViewById(R.id.extended_attributes_meuk_legal_spinner);
        meUkLegalSpinner.setAdapter(arrayAdapter);

        meUkCoIdEditText = findViewById(R.id.extended_attributes_meuk_company_id_edit_text);
        meUkRegisterForEditText = findViewById(R.id.extended_attributes_meuk_register_for_edit_text);
    }

    private void saveMeUkAttrs() {
        HashMap<String, String> attrs = new HashMap<String, String>();
        List<String> dataList;

        dataList = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.uk_legal_types, false);
        attrs.put("LegalType", dataList.get(meUkLegalSpinner.getSelectedItemPosition()));

        attrs.put("CompanyID", meUkCoIdEditText.getText().toString());
        attrs.put("Registeredfor", meUkRegisterForEditText.getText().toString());

        JSONObject jsonObj = generateExtendedAttributeJson("me.uk", attrs);

        CartManager.getManager().getExtendedAttributes().put(jsonObj);
    }


    private void setupOrgUkView() {
        if (CartManager.getManager().containsTld("org.uk") == false) {
            return;
        }

        orgUkLayout = findViewById(R.id.extended_attributes_orguk_layout);
        orgUkLayout.setVisibility(View.VISIBLE);

        List<String> legalTypesList = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.uk_legal_types, true);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, legalTypesList);
        orgUkLegalSpinner = findViewById(R.id.extended_attributes_orguk_legal_spinner);
        orgUkLegalSpinner.setAdapter(arrayAdapter);

        orgUkCoIdEditText = findViewById(R.id.extended_attributes_orguk_company_id_edit_text);
        orgUkRegisterForEditText = findViewById(R.id.extended_attributes_orguk_register_for_edit_text);
    }

    private void saveOrgUkAttrs() {
        HashMap<String, String> attrs = new HashMap<String, String>();
        List<String> dataList;

        dataList = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.uk_legal_types, false);
        attrs.put("LegalType", dataList.get(orgUkLegalSpinner.getSelectedItemPosition()));

        attrs.put("CompanyID", orgUkCoIdEditText.getText().toString());
        attrs.put("Registeredfor", orgUkRegisterForEditText.getText().toString());

        JSONObject jsonObj = generateExtendedAttributeJson("org.uk", attrs);

        CartManager.getManager().getExtendedAttributes().put(jsonObj);
    }

    private void setupComAuView() {
        if (CartManager.getManager().containsTld("com.au") == false) {
            return;
        }

        comAuLayout = findViewById(R.id.extended_attributes_comau_layout);
        comAuLayout.setVisibility(View.VISIBLE);

        // The displayed registrant-type list; saveComAuAttrs turns the selected position into the
        // stored type by indexing the au_reg_type list built with false.
        List<String> regType = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.au_reg_type, true);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, regType);
        comAuRegTypeSpinner = findViewById(R.id.extended_attributes_comau_reg_type_spinner);
        comAuRegTypeSpinner.setAdapter(arrayAdapter);

        comAuRegIdEditText = findViewById(R.id.extended_attributes_comau_reg_id_edit_text);
    }

    private void saveComAuAttrs() {
        HashMap<String, String> attrs = new HashMap<String, String>();
        List<String> dataList;

        dataList = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.au_reg_type, false);
        // Same position-to-value mapping as the other spinners; an out-of-line value list would
        // store a different type than the one shown.
        attrs.put("COMAURegistrantIdType", dataList.get(comAuRegTypeSpinner.getSelectedItemPosition()));

        attrs.put("COMAURegistrantId", comAuRegIdEditText.getText().toString());

        JSONObject jsonObj = generateExtendedAttributeJson("com.au", attrs);

        CartManager.getManager().getExtendedAttributes().put(jsonObj);
    }

    private void setupNetAuView() {
        if (CartManager.getManager().containsTld("net.au") == false) {
            return;
        }

        netAuLayout = findViewById(R.id.extended_attributes_netau_layout);
        netAuLayout.setVisibility(View.VISIBLE);

        // Same list and adapter pattern as the com.au section, with its own spinner and text
        // field.
        List<String> regType = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.au_reg_type, true);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, regType);
        netAuRegTypeSpinner = findViewById(R.id.extended_attributes_netau_reg_type_spinner);
        netAuRegTypeSpinner.setAdapter(arrayAdapter);

        netAuRegIdEditText = findViewById(R.id.extended_attributes_netau_reg_id_edit_text);
    }

    private void saveNetAuAttrs() {
        HashMap<String, String> attrs = new HashMap<String, String>();
        List<String> dataList;

        dataList = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.au_reg_type, false);
        attrs.put("NETAURegistrantIdType", dataList.get(netAuRegTypeSpinner.getSelectedItemPosition()));

        attrs.put("NETAURegistrantId", netAuRegIdEditText.getText().toString());

        JSONObject jsonObj = generateExtendedAttributeJson("net.au", attrs);

        CartManager.getManager().getExtendedAttributes().put(jsonObj);
    }

    private void setupOrgAuView() {
        if (CartManager.getManager().containsTld("org.au") == false) {
            return;
        }

        orgAuLayout = findViewById(R.id.extended_attributes_orgau_layout);
        orgAuLayout.setVisibility(View.VISIBLE);

        List<String> regType = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.au_reg_type, true);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, regType);
        orgAuRegTypeSpinner = findViewById(R.id.extended_attributes_orgau_reg_type_spinner);
        orgAuRegTypeSpinner.setAdapter(arrayAdapter);

        orgAuRegIdEditText = findViewById(R.id.extended_attributes_orgau_reg_id_edit_text);
    }

    private void saveOrgAuAttrs() {
        HashMap<String, String> attrs = new HashMap<String, String>();
        List<String> dataList;

        dataList = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.au_reg_type, false);
        attrs.put("ORGAURegistrantIdType", dataList.get(orgAuRegTypeSpinner.getSelectedItemPosition()));

        attrs.put("ORGAURegistrantId", orgAuRegIdEditText.getText().toString());

        JSONObject jsonObj = generateExtendedAttributeJson("org.au", attrs);

        CartManager.getManager().getExtendedAttributes().put(jsonObj);
    }

    private void setupEsView() {
        if (CartManager.getManager().containsTld("es") == false) {
            return;
        }

        esLayout = findViewById(R.id.extended_attributes_es_layout);
        esLayout.setVisibility(View.VISIBLE);

        // Built straight from esTypes, so no separate value list is needed. saveEsAttrs indexes
        // esTypes with the selected position; position 2, for example, stores "VATID".
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, esTypes);
        esRegTypeSpinner = findViewById(R.id.extended_attributes_es_reg_type_spinner);
        esRegTypeSpinner.setAdapter(arrayAdapter);

        esRegIdEditText = findViewById(R.id.extended_attributes_es_reg_id_edit_text);
    }

    private void saveEsAttrs() {
        HashMap<String, String> attrs = new HashMap<String, String>();

        // The spinner always holds one of the three esTypes entries, so the position stays within
        // the array.
        attrs.put("ESRegistrantIdType", esTypes[esRegTypeSpinner.getSelectedItemPosition()]);

        attrs.put("ESRegistrantId", esRegIdEditText.getText().toString());

        JSONObject jsonObj = generateExtendedAttributeJson("es", attrs);

        CartManager.getManager().getExtendedAttributes().put(jsonObj);
    }

    private void setupNomEsView() {
        if (CartManager.getManager().containsTld("nom.es") == false) {
            return;
        }

        nomEsLayout = findViewById(R.id.extended_attributes_nomes_layout);
        nomEsLayout.setVisibility(View.VISIBLE);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, esTypes);
        nomEsRegTypeSpinner = findViewById(R.id.extended_attributes_nomes_reg_type_spinner);
        nomEsRegTypeSpinner.setAdapter(arrayAdapter);

        nomEsRegIdEditText = findViewById(R.id.extended_attributes_nomes_reg_id_edit_text);
    }

    private void saveNomEsAttrs() {
        HashMap<String, String> attrs = new HashMap<String, String>();

        // The stored type again comes from esTypes by position, exactly as in saveEsAttrs; only
        // the keys and the tld differ.
        attrs.put("NOMESESRegistrantIdType", esTypes[nomEsRegTypeSpinner.getSelectedItemPosition()]);

        attrs.put("NOMESRegistrantId", nomEsRegIdEditText.getText().toString());

        JSONObject jsonObj = generateExtendedAttributeJson("nom.es", attrs);

        CartManager.getManager().getExtendedAttributes().put(jsonObj);
    }

    private void setupComEsView() {
        if (CartManager.getManager().containsTld("com.es") == false) {
            return;
        }

        comEsLayout = findViewById(R.id.extended_attributes_comes_layout);
        comEsLayout.setVisibility(View.VISIBLE);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, esTypes);
        comEsRegTypeSpinner = findViewById(R.id.extended_attributes_comes_reg_type_spinner);
        comEsRegTypeSpinner.setAdapter(arrayAdapter);

        comEsRegIdEditText = findViewById(R.id.extended_attributes_comes_reg_id_edit_text);
    }

    private void saveComEsAttrs() {
        HashMap<String, String> attrs = new HashMap<String, String>();

        attrs.put("COMESESRegistrantIdType", esTypes[comEsRegTypeSpinner.getSelectedItemPosition()]);

        attrs.put("COMESRegistrantId", comEsRegIdEditText.getText().toString());

        JSONObject jsonObj = generateExtendedAttributeJson("com.es", attrs);

        CartManager.getManager().getExtendedAttributes().put(jsonObj);
    }

    private void setupOrgEsView() {
        if (CartManager.getManager().containsTld("org.es") == false) {
            return;
        }

        orgEsLayout = findViewById(R.id.extended_attributes_orges_layout);
        orgEsLayout.setVisibility(View.VISIBLE);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, esTypes);
        orgEsRegTypeSpinner = findViewById(R.id.extended_attributes_orges_reg_type_spinner);
        orgEsRegTypeSpinner.setAdapter(arrayAdapter);

        orgEsRegIdEditText = findViewById(R.id.extended_attributes_orges_reg_id_edit_text);
    }

    private void saveOrgEsAttrs() {
        HashMap<String, String> attrs = new HashMap<String, String>();

        attrs.put("ORGESESRegistrantIdType", esTypes[orgEsRegTypeSpinner.getSelectedItemPosition()]);

        attrs.put("ORGESRegistrantId", orgEsRegIdEditText.getText().toString());

        JSONObject jsonObj = generateExtendedAttributeJson("org.es", attrs);

        CartManager.getManager().getExtendedAttributes().put(jsonObj);
    }

    private void setupDeView() {
        if (CartManager.getManager().containsTld("de") == false) {
            return;
        }

        deLayout = findViewById(R.id.extended_attributes_de_layout);
        deLayout.setVisibility(View.VISIBLE);

        deDeletionCheckBox = findViewById(R.id.extended_attributes_de_delete_checkbox);
    }

    private void saveDeAttrs() {
        HashMap<String, String> attrs = new HashMap<String, String>();

        // DEConfirmAddress is always the fixed value "DE"; only the deletion agreement comes from
        // the user.
        attrs.put("DEAgreeDelete", deDeletionCheckBox.isChecked() ? "YES" : "NO");
        attrs.put("DEConfirmAddress", "DE");

        JSONObject jsonObj = generateExtendedAttributeJson("de", attrs);

        CartManager.getManager().getExtendedAttributes().put(jsonObj);
    }

    private void setupFrView() {
        if (CartManager.getManager().containsTld("fr") == false) {
            return;
        }

        frLayout = findViewById(R.id.extended_attributes_fr_layout);
        frLayout.setVisibility(View.VISIBLE);

        frIndvLayout = findViewById(R.id.extended_attributes_fr_indv_layout);
        frCoLayout = findViewById(R.id.extended_attributes_fr_co_layout);

        frCoIndvCheckBox = findViewById(R.id.extended_attributes_fr_coindv_checkbox);
        // This listener only fires on changes, so until the box is first toggled both sub-layouts
        // keep the visibility given in the layout file.
        frCoIndvCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    frIndvLayout.setVisibility(View.VISIBLE);
                    frCoLayout.setVisibility(View.GONE);
                } else {
                    frIndvLayout.setVisibility(View.GONE);
                    frCoLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Read in saveFrAttrs only when the individual box is checked.
        frBirthDateDatePicker = findViewById(R.id.extended_attributes_fr_birthdate_date_picker);

        // The birthplace spinner shows the same list that saveFrAttrs rebuilds with
        // getListOfCountries(this, true), so the saved birthplace is the displayed entry at the
        // selected position.
        List<String> countriesList = Utility.getListOfCountries(this, true);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countriesList);
        frBirthPlaceSpinner = findViewById(R.id.extended_attributes_fr_birthplace_spinner);
        frBirthPlaceSpinner.setAdapter(arrayAdapter);

        frPostalCode = findViewById(R.id.extended_attributes_fr_postal_code_edit_text);

        frLegalIdEditText = findViewById(R.id.extended_attributes_fr_legal_id_edit_text);
        frTradeNumberEditText = findViewById(R.id.extended_attributes_fr_trade_no_edit_text);
        frDunsNumberEditText = findViewById(R.id.extended_attributes_fr_duns_edit_text);
        frRegistrantLocalEditText = findViewById(R.id.extended_attributes_fr_reg_local_edit_text);
        frJournalDateEditText = findViewById(R.id.extended_attributes_fr_jo_date_edit_text);
        frJournalNumberEditText = findViewById(R.id.extended_attributes_fr_jo_num_edit_text);
        frJournalPageEditText = findViewById(R.id.extended_attributes_fr_page_edit_text);

    }

    private void saveFrAttrs() {
        HashMap<String, String> attrs = new HashMap<String, String>();
        List<String> dataList;

        // Only one branch's fields are saved; values typed into the hidden sub-layout are ignored.
        if (frCoIndvCheckBox.isChecked()) {     // if individual
            // DatePicker months are zero-based
            String date = frBirthDateDatePicker.getYear() + "-" + String.format("%02d", frBirthDateDatePicker.getMonth() + 1) +
                    "-" + String.format("%02d", frBirthDateDatePicker.getDayOfMonth());
            attrs.put("FRLegalType", "Individual");
            // The date is year, then zero-padded month and day joined by hyphens; a picker with
            // month index 8 and day 3 gives "-09-03" after the year.
            attrs.put("FRRegistrantBirthDate", date);
            dataList = Utility.getListOfCountries(this, true);
            String country = dataList.get(frBirthPlaceSpinner.getSelectedItemPosition());
            attrs.put("FRRegistrantBirthplace", country);
            // The postal code is added only when the chosen birthplace equals "fr", ignoring case;
            // for any other birthplace the postal-code field is not read.
            if (country.equalsIgnoreCase("fr")) {
                attrs.put("FRRegistrantPostalCode", frPostalCode.getText().toString());
            }
        } else {    // if company
            // Every company field is sent, empty or not.
            attrs.put("FRLegalType", "Company");
            attrs.put("FRRegistrantLegalId", frLegalIdEditText.getText().toString());
            attrs.put("FRRegistrantTradeNumber", frTradeNumberEditText.getText().toString());
            attrs.put("FRRegistrantDunsNumber", frDunsNumberEditText.getText().toString());
            attrs.put("FRRegistrantLocalId", frRegistrantLocalEditText.getText().toString());
            attrs.put("FRRegistrantJoDateDec", frJournalDateEditText.getText().toString());
            attrs.put("FRRegistrantJoDatePub", frJournalDateEditText.getText().toString());
            attrs.put("FRRegistrantJoNumber", frJournalNumberEditText.getText().toString());
            attrs.put("FRRegistrantJoPage", frJournalPageEditText.getText().toString());
        }

        JSONObject jsonObj = generateExtendedAttributeJson("fr", attrs);

        CartManager.getManager().getExtendedAttributes().put(jsonObj);
    }

    private void setupCAView() {
        if (CartManager.getManager().containsTld("ca") == false) {
            return;
        }

        caLayout = findViewById(R.id.extended_attributes_ca_layout);
        caLayout.setVisibility(View.VISIBLE);

        // Two spinners for .ca, each with its value list rebuilt by position in saveCaAttrs.
        List<String> legalTypesList = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.ca_legal_types, true);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, legalTypesList);
        caTypeSpinner = findViewById(R.id.extended_attributes_ca_type_spinner);
        caTypeSpinner.setAdapter(arrayAdapter);

        List<String> languagesList = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.ca_language, true);
        arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, languagesList);
        caLanguageSpinner = findViewById(R.id.extended_attributes_ca_language_spinner);
        caLanguageSpinner.setAdapter(arrayAdapter);

    }

    private void saveCaAttrs() {
        HashMap<String, String> attrs = new HashMap<String, String>();
        List<String> dataList;

        dataList = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.ca_legal_types, false);
        // The stored code is kept in a local because the whois choice below is derived from it.
        String caType = dataList.get(caTypeSpinner.getSelectedItemPosition());
        attrs.put("CIRAType", caType);

        // Agreement version and value are fixed strings sent with every .ca entry, independent of
        // any input.
        attrs.put("CARegistrantAgreementVersion", "2.0");
        attrs.put("CaRegistrantAgrementValue", "Y");

        // CIRAWhois is derived, not chosen: the four types CCT, RES, ABO and LGR, in any case,
        // give "Private", and any other type gives "Full". A selected CCT entry, for example,
        // yields Private.
        if (caType.equalsIgnoreCase("CCT") || caType.equalsIgnoreCase("RES") ||
                caType.equalsIgnoreCase("ABO") || caType.equalsIgnoreCase("LGR")) {
            attrs.put("CIRAWhois", "Private");
        } else {
            attrs.put("CIRAWhois", "Full");
        }

        dataList = Utility.getListOfStringsFromKeyPairArrayList(this, R.array.ca_language, false);
        // The language value follows the same position-to-value rule as the type spinner.
        attrs.put("CIRALanguage", dataList.get(caLanguageSpinner.getSelectedItemPosition()));

        JSONObject jsonObj = generateExtendedAttributeJson("ca", attrs);

        CartManager.getManager().getExtendedAttributes().put(jsonObj);
    }

    private void setupAsiaView() {
        if (CartManager.getManager().containsTld("asia") == false) {
            return;
        }

        asiaLayout = findViewById(R.id.extended_attributes_asia_layout);
        asiaLayout.setVisibility(View.VISIBLE);

        // The adapter is built from asiaContactTypes, so the spinner positions match that array's
        // indexes.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, asiaContactTypes);
        asiaContactTypeSpinner = findViewById(R.id.extended_attributes_asia_contact_type_spinner);
        asiaContactTypeSpinner.setAdapter(arrayAdapter);
        // Spinner reports its initial selection after layout, so the CED default shows both fields
        // once the screen is drawn. The callback reads asiaEntityTypeEditText and
        // asiaFormOfIdEditText, which are assigned further down in this method, before any
        // callback runs.
        asiaContactTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (asiaContactTypes[position].equalsIgnoreCase("CED")) {
                    asiaEntityTypeEditText.setVisibility(View.VISIBLE);
                    asiaFormOfIdEditText.setVisibility(View.VISIBLE);
                } else {
                    asiaEntityTypeEditText.setVisibility(View.GONE);
                    asiaFormOfIdEditText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        asiaLocalityEditText = findViewById(R.id.extended_attributes_asia_locality_edit_text);
        asiaEntityTypeEditText = findViewById(R.id.extended_attributes_asia_ent_type_edit_text);
        asiaFormOfIdEditText = findViewById(R.id.extended_attributes_asia_identity_edit_text);
        asiaFormOfIdNumberEditText = findViewById(R.id.extended_attributes_asia_identity_number_edit_text);
        asiaOtherEntityEditText = findViewById(R.id.extended_attributes_asia_other_identity_edit_text);
        asiaOtherIdEditText = findViewById(R.id.extended_attributes_asia_identity_other_edit_text);



    }

    private void saveAsiaAttrs() {
        HashMap<String, String> attrs = new HashMap<String, String>();

        // Indexing asiaContactTypes with the spinner position gives the displayed type, because
        // the adapter was built from that array.
        String contactType = asiaContactTypes[asiaContactTypeSpinner.getSelectedItemPosition()];
        attrs.put("ASIAContactType", contactType);


        attrs.put("ASIACCLocality", asiaLocalityEditText.getText().toString());
        // Entity type and form of identity are saved only for CED, matching the fields the
        // listener shows; for CEA they are left out even if text was typed while CED was selected.
        if (contactType.equalsIgnoreCase("CED")) {
            attrs.put("ASIALegalEntityType", asiaEntityTypeEditText.getText().toString());
            attrs.put("ASIAIdentForm", asiaFormOfIdEditText.getText().toString());
        }

        // The remaining fields are sent for both contact types.
        attrs.put("ASIAIdentNumber", asiaFormOfIdNumberEditText.getText().toString());

        attrs.put("ASIAOtherleType", asiaOtherEntityEditText.getText().toString());
        attrs.put("ASIAOtherIdentForm", asiaOtherIdEditText.getText().toString());

        JSONObject jsonObj = generateExtendedAttributeJson("asia", attrs);

        CartManager.getManager().getExtendedAttributes().put(jsonObj);
    }

    /**
     * Same guard-and-reveal pattern as the other sections; sgIdEditText stays null when the cart
     * has no sg ending.
     */
    private void setupSg() {
        if (CartManager.getManager().containsTld("sg") == false) {
            return;
        }

        sgLayout = findViewById(R.id.extended_attributes_sg_layout);
        sgLayout.setVisibility(View.VISIBLE);

        sgIdEditText = findViewById(R.id.extended_attributes_sg_id_edit_text);
    }

    private void saveSgAttrs() {
        HashMap<String, String> attrs = new HashMap<String, String>();

        // The identifier text is sent as typed, empty or not.
        attrs.put("RCBId", sgIdEditText.getText().toString());

        JSONObject jsonObj = generateExtendedAttributeJson("sg", attrs);

        CartManager.getManager().getExtendedAttributes().put(jsonObj);
    }

    /**
     * Guards on "com.sg" separately from "sg", so each ending gets its own section and its own
     * saved entry.
     */
    private void setupComSg() {
        if (CartManager.getManager().containsTld("com.sg") == false) {
            return;
        }

        comsgLayout = findViewById(R.id.extended_attributes_comsg_layout);
        comsgLayout.setVisibility(View.VISIBLE);

        comsgIdEditText = findViewById(R.id.extended_attributes_comsg_id_edit_text);
    }

    private void saveComSgAttrs() {
        HashMap<String, String> attrs = new HashMap<String, String>();

        // Stored under a key distinct from the sg section's, with the tld "com.sg".
        attrs.put("COMSGRCBId", comsgIdEditText.getText().toString());

        JSONObject jsonObj = generateExtendedAttributeJson("com.sg", attrs);

        CartManager.getManager().getExtendedAttributes().put(jsonObj);
    }


}
