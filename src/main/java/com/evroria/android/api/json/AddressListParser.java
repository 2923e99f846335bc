/*
 * Turns a response's "addresses" array into Address objects by running each element through
 * AddressResponseParser and collecting the results for getAddressItemList. During the loop, an
 * address whose id parses to 0 is also set as the current user's default address. When
 * ignoreInvalidAddresses is true, only addresses marked valid are kept.
 */
package com.evroria.android.api.json;

import android.util.Log;

import com.evroria.android.model.Address;
import com.evroria.android.util.UserInfoManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressListParser extends BaseJsonParser {
    private static final String ADDRESSES = "addresses";
    /**
     * The list is never cleared, so a second parseResponse call on the same instance appends to
     * the earlier results.
     */
    private List<Address> addressItemList = new ArrayList<Address>();
    private boolean ignoreInvalidAddresses;

    public AddressListParser(boolean ignoreInvalidAddresses) {
        this();
        this.ignoreInvalidAddresses = ignoreInvalidAddresses;
    }

    public AddressListParser() {
    }

    @Override
    public void parseResponse(JSONObject json) {
        super.parseResponse(json);

        try {
            JSONArray arr = this.jsonObject.getJSONArray(ADDRESSES);

            for (int i = 0; i < arr.length(); i++) {
                AddressResponseParser addressParser = new AddressResponseParser();
                addressParser.parseResponse(arr.getJSONObject(i));
                Address address = addressParser.getAddress();
                try {
                    if (Integer.valueOf(address.getId()) == 0) {
                        UserInfoManager.getInstance().getUser().setDefaultAddress(address);
                    }
                } catch (NullPointerException ex) {
                    // A missing user shows up as a NullPointerException; it is logged, and the
                    // address is still considered for the list.
                    Log.e(AddressListParser.class.toString(), "Problem with address profile data " + ex.toString());
                }
                if (!ignoreInvalidAddresses || address.isValid()) {
                    addressItemList.add(address);
                }
            }

        } catch (JSONException e) {
            // A missing or non-array "addresses" value ends parsing and leaves the list with
            // whatever was added before.
            e.printStackTrace();
        }
    }

    public List<Address> getAddressItemList() {
        return addressItemList;
    }
}
