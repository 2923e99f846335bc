/*
 * Converts one domain JSON object into a new Domain on each call, with the type fixed at 0. The id
 * is parsed to an int, the flags arrive as integers, and the dates are kept as the server's
 * strings.
 */
package com.evroria.android.api.json;

import com.evroria.android.model.Domain;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainParser extends BaseJsonParser {

    private static final String ID = "id";
    private static final String DOMAIN = "domain";
    private static final String EXPIRED = "expired";
    private static final String LOCKED = "locked";
    private static final String WHOIS_GUARD = "whois_guard";
    private static final String AUTO_RENEW = "auto_renew";
    private static final String CREATED = "created";
    private static final String EXPIRES = "expires";

    private Domain domain;

    @Override
    public void parseResponse(JSONObject json) {
        super.parseResponse(json);

        domain = new Domain();

        domain.setType(0);

        try {
            if (this.jsonObject.has(ID)) {
                // The id is read as text and then parsed, so both 42 and "42" give 42. A
                // non-numeric id makes Integer.parseInt throw NumberFormatException out of this
                // method.
                domain.setId(Integer.parseInt(this.jsonObject.getString(ID)));
            }

            if (this.jsonObject.has(DOMAIN)) {
                domain.setName(this.jsonObject.getString(DOMAIN));
            }

            if (this.jsonObject.has(EXPIRED)) {
                // Only the integer 1 means true; 0, 2 or any other number gives false.
                domain.setIsExpired((this.jsonObject.getInt(EXPIRED) == 1));
            }

            if (this.jsonObject.has(LOCKED)) {
                domain.setIsLocked((this.jsonObject.getInt(LOCKED) == 1));
            }

            if (this.jsonObject.has(AUTO_RENEW)) {
                domain.setAutoRenew((this.jsonObject.getInt(AUTO_RENEW) == 1));
            }

            if (this.jsonObject.has(WHOIS_GUARD)) {
                domain.setWhoisGuard((this.jsonObject.getInt(WHOIS_GUARD) == 1));
            }

            if (this.jsonObject.has(CREATED)) {
                // Kept exactly as received, since no date parsing happens here.
                domain.setCreated(this.jsonObject.getString(CREATED));
            }

            if (this.jsonObject.has(EXPIRES)) {
                domain.setExpires(this.jsonObject.getString(EXPIRES));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Domain getDomain() {
        return domain;
    }
}
