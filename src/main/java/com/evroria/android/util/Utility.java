/*
 * Static helpers shared across the app's screens and network calls: alert and toast display,
 * values kept in SharedPreferences, domain-name splitting, default HTTP headers, device identity
 * and connectivity checks. Every alert passes through the seven-argument showAlert, which keeps at
 * most one dialog on screen through a shared static field. Contact address ids are stored as one
 * JSON map by setAddressId and read back by addAddressBlock, which turns them into integer fields
 * of a request body. The update-date pair must be used in order: saveLastUserInfoUpdateDate
 * records the time that getTimeBeforeNextUserInfoUpdate later compares with now.
 */
package com.evroria.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.VersionedPackage;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.evroria.android.Application;
import com.evroria.android.R;
import com.evroria.android.app.BaseActivity;
import com.wrapper.api.WrapperError;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import io.card.payment.CardType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONException;
import org.json.JSONObject;

//checkStyle:startIgnoreStaticVariableCheck
public class Utility {
    /**
     * Format of the stored last-update time. The writer and the reader must share it, and it keeps
     * whole seconds in the device's default time zone.
     */
    private static final String DATE_FORMAT = "yyyyMMdd_HHmmss";
    private static final String LAST_UPDATE_DATE_PREFS = "LAST_UPDATE_DATE_PREFS";
    private static final String CART_KEY = "cart_key";
    private static final String USER_INFO_PREFS = "USER_INFO_PREFS";
    private static final String BSB_ID = "bsb_id";
    /**
     * Server id returned by getBSBServerID until saveBSBServerID stores another one.
     */
    private static final String BSB_ID_DEFAULT = "108";

    private static final String ADDRESS_ID = "address_id";
    private static final String RENEW_ADDRESS_ID = "renew_address_id";

    /**
     * Sentinel meaning no renew address has been chosen; renewAddressIdWasSet compares against it.
     */
    private static final String RENEW_ADDRESS_ID_DEFAULT_VALUE = "-1";
    public static final Integer ICANN_FEE = 18;

    /**
     * The one dialog shown by showAlert, kept across calls so that a new alert is dropped while
     * this one is still on screen.
     */
    private static AlertDialog sAlertDialog;

    /**
     * One shared SecureRandom, reused by generateRandomNonce instead of creating a new generator
     * per call.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    public static void showErrorAlert(Context context, String text) {
        String title;
        // Only an Activity can host a dialog. Any other context falls back to a long toast on the
        // application context, and a toast that fails with a bad token is dropped.
        if (context instanceof Activity) {
            title = context.getResources().getString(R.string.error);
            showAlert((Activity) context, title, text);
        } else
            try {
                Toast.makeText(Application.getAppContext(), text, Toast.LENGTH_LONG).show();
            } catch (WindowManager.BadTokenException badTokenException) {
                // ignored
            }
    }

    public static void showAlert(Activity activity, String title, String msg) {
        // The listener does nothing, but because it is non-null the seven-argument overload adds
        // an OK button, and tapping that button dismisses the dialog.
        showAlert(activity, title, msg, (dialog, which) -> {
        });
    }

    public static void showAlert(Activity activity, String title, String msg, DialogInterface.OnClickListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A null negative listener means the dialog shows only the OK button.
        showAlert(activity, title, msg, listener, activity.getString(R.string.ok), null, "");
    }

    public static void showAlert(Activity activity, String title, String msg, DialogInterface.OnClickListener positiveOnClickListener, DialogInterface.OnClickListener negativeOnClickListener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Both listeners are passed, so the dialog offers Yes and No; either listener may be null
        // to drop that button.
        showAlert(activity, title, msg, positiveOnClickListener, activity.getString(R.string.yes), negativeOnClickListener, activity.getString(R.string.no));
    }

    public static void showAlert(Activity activity, String title, String msg, DialogInterface.OnClickListener positiveOnClickListener, String titleOfPositiveButton, DialogInterface.OnClickListener negativeOnClickListener, String titleOfNegativeButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(msg);

        // A button is added only when its listener is non-null, and its label is then the matching
        // title argument.
        if (positiveOnClickListener != null) {
            builder.setPositiveButton(titleOfPositiveButton, positiveOnClickListener);
        }
        if (negativeOnClickListener != null) {
            builder.setNegativeButton(titleOfNegativeButton, negativeOnClickListener);
        }

        // No dialog is shown once the activity is finishing or, for a BaseActivity, after its
        // onStop; the request is silently dropped.
        if (activity == null || activity.isFinishing() || activity instanceof BaseActivity && ((BaseActivity) activity).isOnStopCalled()) {
            return;
        }

        // Only one alert is shown at a time. While the previous dialog is showing, this request is
        // dropped rather than queued.
        if (sAlertDialog != null && sAlertDialog.isShowing()) {
            return;
        }

        sAlertDialog = builder.create();
        // If show throws, for example because of a bad window token, the same title and message go
        // out as a toast and the exception is reported to Bugsnag as a warning, so the caller
        // never sees it.
        try {
            sAlertDialog.show();
        } catch (RuntimeException e) {
            try {
                Toast.makeText(Application.getAppContext(), title + "\n" + msg, Toast.LENGTH_LONG).show();
            } catch (WindowManager.BadTokenException badTokenException) {
                // ignored
            }
            Bugsnag.notify(e, event -> {
                event.setSeverity(Severity.WARNING);
                return true;
            });
        }
    }

    public static Boolean hasIcannFee(Context context, String tld) {
        // Exact, case-sensitive match of tld against the resource list, so "com" does not match
        // "COM" or ".com".
        final String[] tlds_with_icann_fees = context.getResources().getStringArray(R.array.tlds_with_icann_fees);
        return Arrays.asList(tlds_with_icann_fees).contains(tld);
    }

    public static String getBSBServerID() {
        // The server id lives in its own preferences file, which has the same name as its key.
        SharedPreferences prefs = Application.getAppContext().getSharedPreferences(BSB_ID, Context.MODE_PRIVATE);
        return prefs.getString(BSB_ID, BSB_ID_DEFAULT);
    }

    public static void saveBSBServerID(String serverID) {
        SharedPreferences sp = Application.getAppContext().getSharedPreferences(BSB_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(BSB_ID, serverID);
        editor.apply();
    }

    public static String getOauthBaseURL() {
        if (Config.SERVER_SWITCH_ENABLED) {
            // The format string only copies the id, so with the server switch on the stored id
            // itself is returned as the base; with it off, the fixed address below is returned.
            return String.format("%1$s", getBSBServerID());
        }
        return "https://www.registrar.example/";
    }

    public static void setCartKey(Context context, String cartKey) {
        // The cart key is kept in a preferences file of its own. apply writes to disk in the
        // background, but reads in the same process see the new value at once.
        SharedPreferences sp = context.getSharedPreferences(CART_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CART_KEY, cartKey);
        editor.apply();
    }

    public static String getCartKey(Context context) {
        SharedPreferences sp = context.getSharedPreferences(CART_KEY, Context.MODE_PRIVATE);
        // Null means no cart is stored; isCartKeyAvailable relies on this.
        return sp.getString(CART_KEY, null);
    }

    public static void removeCartKey(Context context) {
        SharedPreferences sp = context.getSharedPreferences(CART_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(CART_KEY);
        editor.apply();
    }

    public static void saveLastUserInfoUpdateDate(Context context) {
        // SimpleDateFormat is not thread-safe, so creating one per call avoids sharing an
        // instance.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        Date date = new Date();
        String currentDate = dateFormat.format(date); // Find todays date

        SharedPreferences prefs = context.getSharedPreferences(USER_INFO_PREFS, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LAST_UPDATE_DATE_PREFS, currentDate);
        editor.apply();

    }

    /**
     * Returns time in milliseconds
     */
    public static long getTimeBeforeNextUserInfoUpdate(Context context, long backOffTime) {
        // The result is the last update plus backOffTime minus now, in milliseconds: positive
        // means still waiting, and zero or negative means an update is due. For example, saved at
        // 10:00:00 with a back-off of 3600000 and now 10:30:00 gives 1800000.
        SharedPreferences prefs = context.getSharedPreferences(USER_INFO_PREFS, Context.MODE_PRIVATE);
        String lastUpdateDateString = prefs.getString(LAST_UPDATE_DATE_PREFS, "0");

        //check if this is the first update
        if (lastUpdateDateString.equals("0")) {
            // Long.MIN_VALUE marks that no update was ever saved. It is below any real difference,
            // so a check for a value at or below zero treats it as due.
            return Long.MIN_VALUE;
        }

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            Date lastUpdateDate = dateFormat.parse(lastUpdateDateString);
            long lastUpdateDateMills = lastUpdateDate.getTime() + backOffTime;

            Date currentDate = new Date();
            long currentDateMills = currentDate.getTime();

            return lastUpdateDateMills - currentDateMills;

        } catch (ParseException e) {
            // Unparseable stored text falls through to the same Long.MIN_VALUE as the first-update
            // case.
            Log.e(Utility.class.toString(), "Problem with parsing of time " + e.toString());
        }

        return Long.MIN_VALUE;
    }

    public static void setAddressId(Context context, String addressId) {
        // Wraps a single id as the DEFAULT entry, which addAddressBlock prefers over all per-role
        // ids.
        HashMap<ContactType, String> assignedContacts = new HashMap<>();
        assignedContacts.put(ContactType.DEFAULT, addressId);
        setAddressId(context, assignedContacts);
    }

    public static void setAddressId(Context context, HashMap<ContactType, String> assignedContacts) {
        Gson gson = new Gson();
        // The whole map is stored as one JSON string, replacing any earlier assignment; enum keys
        // are written by their names.
        String json = gson.toJson(assignedContacts);
        SharedPreferences sp = context.getSharedPreferences(ADDRESS_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(ADDRESS_ID, json);
        editor.apply();
    }

    private static HashMap<ContactType, String> getAssignedContacts(Context context) {
        Gson gson = new Gson();
        SharedPreferences sp = context.getSharedPreferences(ADDRESS_ID, Context.MODE_PRIVATE);
        // When nothing is stored, the "0" default does not parse as a JSON map, so the fallback
        // below runs.
        String json = sp.getString(ADDRESS_ID, "0");
        HashMap<ContactType, String> assignedContacts = null;
        try {
            assignedContacts = gson.fromJson(json, new TypeToken<HashMap<ContactType, String>>() {
            }.getType());
        } catch (JsonSyntaxException ignore) {
            // in case the stored value is not a valid map the variable assignedContacts stays null
        }
        if (assignedContacts == null) {
            String defaultUserAddressId = ""; // address_id of a default user address
            try {
                // A null anywhere in this chain leaves the id empty. addAddressBlock then fails to
                // parse it and sends address_id 0.
                defaultUserAddressId = UserInfoManager.getInstance().getUser().getDefaultAddress().getId();
            } catch (NullPointerException ignore) {
                // in case there is no default address available
            }

            // The fallback is not saved, so it is rebuilt on every read until setAddressId stores
            // a map.
            assignedContacts = new HashMap<>();
            assignedContacts.put(ContactType.DEFAULT, defaultUserAddressId);
        }
        return assignedContacts;
    }

    public static void addAddressBlock(Context context, JSONObject params) {
        addAddressBlock(context, params, false);
    }

    public static void addAddressBlock(Context context, JSONObject params, boolean isFulfiller) {
        // How the fields are chosen: a DEFAULT entry gives a single address_id. Otherwise a
        // fulfiller request takes BILLING, then OWNER, as address_id, and any other request needs
        // all four role ids as separate fields.
        HashMap<ContactType, String> assignedContacts = getAssignedContacts(context);
        try {
            if (assignedContacts.containsKey(ContactType.DEFAULT)) {
                // Stored ids are strings and are sent as JSON ints, so "42" becomes 42.
                params.put("address_id", Integer.valueOf(assignedContacts.get(ContactType.DEFAULT)).intValue());
            } else if (isFulfiller) {
                // If neither BILLING nor OWNER is assigned, params gets no address field at all.
                if (assignedContacts.containsKey(ContactType.BILLING)) {
                    params.put("address_id", Integer.valueOf(assignedContacts.get(ContactType.BILLING)).intValue());
                } else if (assignedContacts.containsKey(ContactType.OWNER)) {
                    params.put("address_id", Integer.valueOf(assignedContacts.get(ContactType.OWNER)).intValue());
                }
            } else {
                // A missing role hands null to Integer.valueOf, which throws the
                // NumberFormatException handled below. Fields already put before that point stay
                // in params.
                params.put("registrant_address_id", Integer.valueOf(assignedContacts.get(ContactType.OWNER)).intValue());
                params.put("tech_address_id", Integer.valueOf(assignedContacts.get(ContactType.TECHNICAL)).intValue());
                params.put("admin_address_id", Integer.valueOf(assignedContacts.get(ContactType.ADMIN)).intValue());
                params.put("billing_address_id", Integer.valueOf(assignedContacts.get(ContactType.BILLING)).intValue());
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            try {
                // Any missing or unparseable id ends with address_id set to 0, next to whatever
                // role fields were already added.
                params.put("address_id", 0);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setRenewAddressId(Context context, String renewAddressId) {
        // Stored as a raw string. resetRenewAddressId writes the sentinel back instead of removing
        // the key.
        SharedPreferences sp = context.getSharedPreferences(RENEW_ADDRESS_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(RENEW_ADDRESS_ID, renewAddressId);
        editor.apply();
    }

    public static String getRenewAddressId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(RENEW_ADDRESS_ID, Context.MODE_PRIVATE);
        return sp.getString(RENEW_ADDRESS_ID, RENEW_ADDRESS_ID_DEFAULT_VALUE);
    }

    public static boolean renewAddressIdWasSet(Context context) {
        // True for any stored value other than the "-1" sentinel.
        return !getRenewAddressId(context).equals(RENEW_ADDRESS_ID_DEFAULT_VALUE);
    }

    public static void resetRenewAddressId(Context context) {
        setRenewAddressId(context, RENEW_ADDRESS_ID_DEFAULT_VALUE);
    }

    public static String getCardType(CardType type) {
        // Turns the card scanner's type into a label string; any type not listed becomes "CC".
        switch (type) {
            case AMEX:
                return "Amex";
            case MASTERCARD:
                return "Mastercard";
            case DISCOVER:
                return "Discover";
            case DINERSCLUB:
                return "Dinersclub";
            case JCB:
                return "JCB";
            case VISA:
                return "Visa";
            case MAESTRO:
                return "Maestro";
            default:
                return "CC";
        }
    }

    public static String getSLD(String domain) {
        StringBuilder sld = new StringBuilder();
        // Returns the first non-empty dot-separated label. "name.co.uk" gives "name", ".name.com"
        // also gives "name", and an input without dots is returned whole.
        String[] split = domain.split("\\.");
        for (int i = 0; i < split.length; i++) {
            String aSplit = split[i];
            if (aSplit.length() == 0) {
                continue;
            }
            sld.append(aSplit);
            break;
        }
        return sld.toString();
    }

    public static String getTld(String domain) {
        // Joins every label from position 1 onward with dots, so "name.co.uk" gives "co.uk" and a
        // single label gives an empty string. Positions come from the raw split, so empty labels
        // still count: ".name.com" splits into "", "name", "com" and yields "name.com".
        int tldIndex = 1; // Top Level Domain is usually placed on the second place
        StringBuilder tld = new StringBuilder();
        String[] split = domain.split("\\.");
        for (int i = 0; i < split.length; i++) {
            String aSplit = split[i];
            if (aSplit.length() == 0) {
                continue;
            }
            if (i == tldIndex) {
                tld.append(aSplit);
            } else if (tldIndex < i) {
                tld.append(".");
                tld.append(aSplit);
            }
        }
        return tld.toString();
    }

    public static List<String> getListOfCountries(Context context, boolean secondValue) {
        // Each countries entry is a "key,label" pair; secondValue picks the label, otherwise the
        // key.
        return getListOfStringsFromKeyPairArrayList(context, R.array.countries, secondValue);
    }

    /**
     * Get List from key pair values. Eg. HashMap
     *
     * @param context     context used to read the array resource
     * @param arrayId     resource id of the key pair array
     * @param secondValue true to take the second value of each pair, false for the first
     * @return list of the chosen values
     */
    public static List<String> getListOfStringsFromKeyPairArrayList(Context context, int arrayId, boolean secondValue) {
        List<String> listOfStrings = new ArrayList<>();

        String[] listOfKeyPairElements;

        // Without a context or its resources, arrayId is ignored and the fixed record-type list
        // below is used instead.
        if (context != null && context.getResources() != null) {
            listOfKeyPairElements = context.getResources().getStringArray(arrayId);
        } else {
            // array returned when resources are unavailable
            listOfKeyPairElements = new String[]{"URL,URL Redirect", "FRAME,URL Frame", "A,A (Address)", "CNAME,CNAME (Alias)",
                    "TXT,TXT Record", "URL301,URL Redirect (301)", "NS,NS Record", "AAAA,AAAA (IPv6)"};
        }
        int numberOfElements = listOfKeyPairElements.length;

        //get first or second value in the key pair array in each element
        int valuePosition = 0;
        if (secondValue) {
            valuePosition = 1;
        }

        for (int i = 0; i < numberOfElements; i++) {
            String keyPairedValue = listOfKeyPairElements[i];
            // Splits on every comma and takes part 0 or 1, so "A,A (Address)" gives "A" or "A
            // (Address)". For the label to come back whole, an element must hold exactly one
            // comma.
            String value = keyPairedValue.split(",")[valuePosition];
            listOfStrings.add(value);
        }

        return listOfStrings;
    }

    public static boolean tldDoesNotAllowWhoisGuard(Context context, String tld) {
        // Exact string match against the resource list, as in hasIcannFee.
        String[] array = context.getResources().getStringArray(R.array.tlds_that_do_not_allow_whoisguard);
        return Arrays.asList(array).contains(tld);
    }

    public static int getResIdByContactType(ContactType type) {
        // DEFAULT has no title and falls through to -1, which is not a usable resource id.
        switch (type) {
            case OWNER:
                return R.string.whois_contacts_owner_title_text;
            case BILLING:
                return R.string.whois_contacts_billing_title_text;
            case TECHNICAL:
                return R.string.whois_contacts_technical_title_text;
            case ADMIN:
                return R.string.whois_contacts_admin_title_text;
        }
        return -1;
    }

    public static Header[] getDefaultHeaders() {
        return getDefaultHeaders(null);
    }

    public static Header[] getDefaultHeaders(Header[] additionalHeaders) {
        ArrayList<Header> headers = new ArrayList<>();
        // Headers go in a fixed order: user agent, JSON Accept, English languages, then the
        // server-switch header when it is enabled.
        headers.add(new BasicHeader("User-Agent", getCustomUserAgentValue()));
        headers.add(new BasicHeader("Accept", "application/json"));
        headers.add(new BasicHeader("Accept-Language", "en, en-US"));

        if (Config.SERVER_SWITCH_ENABLED) {
            headers.add(new BasicHeader("x-bsb-env", getBSBServerID()));
        }

        // Extra headers are appended after the defaults with no de-duplication, so a
        // caller-supplied Accept appears alongside the default one.
        if (additionalHeaders != null) {
            for (int i = 0; i < additionalHeaders.length; i++) {
                headers.add(additionalHeaders[i]);
            }
        }

        return headers.toArray(new Header[headers.size()]);
    }


    public static void showAnimatedView(final boolean show, final View view, final View progress, final int duration) {

        // With show true, the content view is hidden and animated to alpha 0 while the progress
        // view becomes visible and fades to 1; false does the reverse. The end listeners set the
        // same final visibility again when each animation finishes.
        view.setVisibility(show ? View.GONE : View.VISIBLE);
        view.animate().setDuration(duration).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        progress.animate().setDuration(duration).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS, such as an update being required or the service being
        // disabled, counts as unavailable.
        return resultCode == ConnectionResult.SUCCESS;
    }

    public static String getCustomUserAgentValue() {
        // System property holding the platform's default user agent. When it is absent, the fixed
        // "notAvailable" is returned and no version is appended.
        String defaultUserAgent = System.getProperty("http.agent");
        if (defaultUserAgent == null) {
            return "notAvailable";
        }
        // Characters outside ASCII are replaced before the app version is appended after ", ".
        String customUserAgent = replaceNotASCIICharactersAtString(defaultUserAgent);
        try {
            // If the version lookup fails, the agent is still returned without the suffix, and the
            // failure is logged and reported to Bugsnag as a warning.
            customUserAgent = customUserAgent + ", " + getVersionName();
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Log.e(Utility.class.getName(), e.toString());
            Bugsnag.notify(e, event -> {
                event.setSeverity(Severity.WARNING);
                return true;
            });
        }

        return customUserAgent;
    }

    private static String getVersionName() throws PackageManager.NameNotFoundException {
        Context context = Application.getAppContext();

        PackageManager packageManager = context.getPackageManager();
        String currentPackageName = context.getPackageName();
        String versionName;

        // On TIRAMISU and later the VersionedPackage overload is used, and on older releases the
        // String overload; both pass flags 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            VersionedPackage packageInfo = new VersionedPackage(currentPackageName, 0);
            versionName = packageManager.getPackageInfo(packageInfo,0).versionName;
        } else {
            versionName = packageManager.getPackageInfo(currentPackageName, 0).versionName;
        }
        return versionName;
    }

    private static String replaceNotASCIICharactersAtString(String string) {
        // Each code point outside 0x00–0x7F becomes a single "?", so "é" turns into "?".
        return string.replaceAll("[^\\x00-\\x7F]", "?");
    }


    /**
     * This method checks if the app is open in the foreground. When user press the home button
     * the activity is put on the background stack
     */
    public static boolean applicationInForeground(Context context) {
        if (context == null) {
            return false;
        }

        // Only a process whose name equals the package name and whose importance is FOREGROUND
        // counts; any other process of the app is ignored.
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();

        // A null process list is treated as not in the foreground.
        if (runningAppProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isApprovedRequestLinkedToDevice(Map<String, String> responseHeaders) {
        // The header value is a comma-separated id list, compared exactly with this device's id.
        // Nothing is trimmed, so "a, b" yields " b", which does not match "b". An empty value
        // means not linked.
        if (responseHeaders != null
                && responseHeaders.containsKey("UserDeviceIds")) {
            String deviceIds = responseHeaders.get("UserDeviceIds");
            if (deviceIds.length() > 0) {
                final String currentDeviceId = Utility.getMobileDeviceId(Application.getAppContext().getContentResolver());
                List<String> deviceIdsList = new ArrayList<>(Arrays.asList(deviceIds.split(",")));

                for (String deviceId : deviceIdsList) {
                    if (deviceId.equals(currentDeviceId))
                        return true;
                }
            }
        }
        return false;
    }

    public static boolean handleErrorFromSuccessResponse(JSONObject response) {
        if (response == null) {
            return false;
        }
        String json = response.toString();
        // The response is re-serialized and mapped onto WrapperError. A non-null public error text
        // is shown as a toast and reported as true; anything else returns false.
        WrapperError error = new Gson().fromJson(json, WrapperError.class);

        if (error != null && error.getErrorPublic() != null) {
            try {
                Toast.makeText(Application.getAppContext(), error.getErrorPublic(), Toast.LENGTH_LONG).show();
            } catch (WindowManager.BadTokenException badTokenException) {
                // ignored
            }
            return true;
        } else
            return false;
    }


    public static Boolean isCartKeyAvailable() {

        // True whenever any cart key is stored, whatever its content.
        return (getCartKey(Application.getAppContext()) == null) ? false : true;
    }

    /**
     * @param parentObject fragment, adapter, AsyncTask
     * @return class name of the enclosing class of the object, or class name of the object if none exists
     */
    public static String getClassName(Object parentObject) {
        if (parentObject == null) return "";
        // For an inner or anonymous class, such as a listener declared inside SomeFragment, the
        // name of SomeFragment is returned; a top-level class returns its own name. Only one level
        // is climbed.
        Class<?> parentClazz = parentObject.getClass().getEnclosingClass();
        if (parentClazz != null) {
            return parentClazz.getName();
        } else {
            return parentObject.getClass().getName();
        }
    }

    public enum ContactType {
        /**
         * Roles under which setAddressId stores ids. A DEFAULT entry makes addAddressBlock send
         * one address_id instead of the four role fields.
         */
        DEFAULT,
        OWNER,
        BILLING,
        TECHNICAL,
        ADMIN
    }

    public static String getMobileDeviceId(ContentResolver contentResolver) {
        // An id from AuthManager takes priority, and the system ANDROID_ID is used only when that
        // id is null.
        String mobileDeviceID = AuthManager.getOneTouchDeviceID(Application.getAppContext());
        if (mobileDeviceID == null) {
            return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
        } else {
            return mobileDeviceID;
        }
    }

    public static String getFriendlyName(ContentResolver contentResolver) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        String deviceName;
        try {
            if (adapter == null) { // if Bluetooth is not supported
                deviceName = getMobileDeviceId(contentResolver);
            } else {
                deviceName = adapter.getName();
            }
        } catch (SecurityException e) {
            // Reading the adapter name can throw SecurityException when permission is missing; the
            // device id is used in that case too.
            deviceName = getMobileDeviceId(contentResolver);
        }

        // A null name becomes the unencoded "undefined_name". Any other name is URL-encoded, so
        // "My Phone" becomes "My+Phone".
        if (deviceName == null) {
            deviceName = "undefined_name";
        } else {
            try {
                deviceName = URLEncoder.encode(deviceName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(Utility.class.toString(), e.toString());
            }
        }

        return deviceName;

    }

    /**
     * Returns requested cookie, or null if not found
     *
     * @param url url of page sharing cookie to get
     * @param key cookie name
     * @return cookie value or null if not found
     */
    public static String getCookie(String url, String key) {
        String cookiesString = null;
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager == null) {
            return null;
        }
        try {
            // A NullPointerException from CookieManager is logged, and the call then returns null
            // as if there were no cookies.
            cookiesString = cookieManager.getCookie(url);
        } catch (NullPointerException e) {
            Log.e(Utility.class.toString(), e.toString());
        }
        if (cookiesString == null) {
            return null;
        }
        // Cookies are separated by ";". The first one whose trimmed, lower-cased text starts with
        // the lower-cased key is taken, so matching is a case-insensitive prefix test on the name.
        String[] cookies = cookiesString.split(";");
        for (String cookie : cookies) { // find cookie with the sought name
            if (!(cookie.trim().toLowerCase().indexOf(key.toLowerCase()) == 0)) { // false if cookie doesn't start with sought key
                continue;
            }
            // Splits at the first "=" only, so "token=a=b" yields "a=b"; a matching cookie with no
            // "=" gives null.
            String[] cookieSplit = cookie.split("=", 2);

            return cookieSplit.length > 1 ? cookieSplit[1] : null;
        }
        return null;
    }

    /**
     * @param value string to encode
     * @return URL encoded string - using UTF-8
     */
    public static String encodeValue(String value) {
        String encoded = "";

        try {
            // Every Java platform must support UTF-8, so in practice the catch branch does not run
            // and the encoded value is returned.
            encoded = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * nextInt gives 0 to 2137483647, and adding 10000000 shifts that to the range 10000000 through
     * 2147483647 (Integer.MAX_VALUE), so the sum never overflows. The lower-case hex result has 6
     * to 8 digits; for example, 10000000 gives "989680".
     */
    public static String generateRandomNonce() {
        // Random nonce as a hexadecimal string
        return Integer.toHexString(NONCE_RANDOM.nextInt(2137483648) + 10000000);
    }

    /**
     * getBytes uses the platform default charset, which is UTF-8 on Android. The CRC32 value is
     * unsigned 32-bit, so the Long lies between 0 and 4294967295.
     */
    public static Long crc32(String str) {
        byte bytes[] = str.getBytes();
        Checksum checksum = new CRC32();
        // update the current checksum with the specified array of bytes
        checksum.update(bytes, 0, bytes.length);
        // get the current checksum value
        return checksum.getValue();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is checked, and only for the INTERNET capability, which is not
        // the same as a validated connection.
        Network network = connectivityManager.getActiveNetwork();
        // With no active network at all, for example in airplane mode, the result is false.
        if (network == null) {
            return false;
        }
        NetworkCapabilities activeNetwork = connectivityManager.getNetworkCapabilities(network);

        return activeNetwork != null &&
                activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
//checkStyle:stopIgnoreStaticVariableCheck
