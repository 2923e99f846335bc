/*
 * Builds a list of pending domain transfers from the transfers array of a JSON response. Each
 * array entry becomes a Domain with type 1 and whichever of the known keys it carries. Entries
 * whose status is CANCELLED or COMPLETED, in any letter case, are dropped. getTransferList returns
 * the list that parseResponse appends to.
 */
package com.evroria.android.api.json;

import com.evroria.android.model.Domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferParser extends BaseJsonParser {

    private static final String TRANSFERS = "transfers";
    private static final String ID = "id";
    private static final String DOMAIN = "domain";
    private static final String TRANSFER_DATE = "transfer_date";
    private static final String ORDER_ID = "order_id";
    private static final String STATUS_ID = "status_id";
    private static final String STATUS = "status";
    private static final String STATUS_DATE = "status_date";
    private static final String DESCRIPTION = "description";


    /**
     * parseResponse does not clear this list, so parsing a second response with the same parser
     * adds to the earlier entries.
     */
    private List<Domain> transferList = new ArrayList<>();

    @Override
    public void parseResponse(JSONObject jsonObject) {
        super.parseResponse(jsonObject);

        try {

            // A response without transfers leaves the list as it was, empty on a fresh parser.
            if (this.jsonObject.has(TRANSFERS)) {

                JSONArray transferArray = this.jsonObject.getJSONArray(TRANSFERS);

                for (int i = 0; i < transferArray.length(); i++) {
                    JSONObject singleDomainJson = transferArray.getJSONObject(i);

                    Domain transferDomain = new Domain();
                    transferDomain.setType(1);

                    if (singleDomainJson.has(ID)) {
                        // getString turns a numeric id into text, so both 42 and "42" parse to 42.
                        transferDomain.setId(Integer.parseInt(singleDomainJson.getString(ID)));
                    }

                    if (singleDomainJson.has(DOMAIN)) {
                        transferDomain.setName(singleDomainJson.getString(DOMAIN));
                    }

                    if (singleDomainJson.has(TRANSFER_DATE)) {
                        transferDomain.setTransferDate(singleDomainJson.getString(TRANSFER_DATE));
                    }

                    if (singleDomainJson.has(ORDER_ID)) {
                        transferDomain.setOrderId(singleDomainJson.getString(ORDER_ID));
                    }

                    if (singleDomainJson.has(STATUS_ID)) {
                        transferDomain.setStatusId(singleDomainJson.getString(STATUS_ID));
                    }

                    if (singleDomainJson.has(STATUS)) {
                        transferDomain.setStatus(singleDomainJson.getString(STATUS));
                    }

                    if (singleDomainJson.has(STATUS_DATE)) {
                        transferDomain.setStatusDate(singleDomainJson.getString(STATUS_DATE));
                    }


                    if (singleDomainJson.has(DESCRIPTION)) {
                        transferDomain.setDescription(singleDomainJson.getString(DESCRIPTION));
                    }

                    // Finished transfers are left out of the list
                    if (transferDomain.getStatus().equalsIgnoreCase("CANCELLED") ||
                            transferDomain.getStatus().equalsIgnoreCase("COMPLETED")) {
                        // The comparison ignores case: a status of "completed" is skipped, while
                        // "Pending" is added.
                        continue;
                    } else {
                        transferList.add(transferDomain);
                    }
                }
            }


        } catch (JSONException e) {
            // A JSONException in any entry ends the loop; transfers added before it stay in the
            // list.
            e.printStackTrace();
        }


    }

    public List<Domain> getTransferList() {
        // Returns the field itself, so callers see later additions.
        return transferList;
    }

}
