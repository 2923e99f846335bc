/*
 * Reads the result of an add-funds request. It takes the token id, return URL and redirect URL
 * from the attributes of the result element's start tag and stores them in one CreateFund object.
 */
package com.evroria.android.api.xml;

import com.evroria.android.model.CreateFund;

import java.util.Map;

public class CreateFundsParser extends ErrorParser {

    private static final String TAG_NAME = "Createaddfundsrequestresult";

    private static final String TOKEN_ID = "TokenID";
    private static final String RETURN_URL = "ReturnURL";
    private static final String REDIRECT_URL = "RedirectURL";

    private CreateFund createFund = new CreateFund();

    @Override
    public void parseStartTag(String tag, Map<String, String> attrs, String value) {
        super.parseStartTag(tag, attrs, value);
        // The tag name matches in any case, but the attribute names below must match exactly,
        // because they are looked up in a plain map.
        if (tag.equalsIgnoreCase(TAG_NAME)) {
            // Absent attributes leave the matching CreateFund field as it was.
            if (attrs.get(TOKEN_ID) != null) {
                this.createFund.setTokenId(attrs.get(TOKEN_ID));
            }
            if (attrs.get(RETURN_URL) != null) {
                this.createFund.setReturnUrl(attrs.get(RETURN_URL));
            }
            if (attrs.get(REDIRECT_URL) != null) {
                this.createFund.setRedirectUrl(attrs.get(REDIRECT_URL));
            }
        }
    }

    @Override
    public void parseEndTag(String tag, Map<String, String> attrs, String value) {
        super.parseEndTag(tag, attrs, value);
    }

    /**
     * Returns the same object that parsing fills.
     */
    public CreateFund getCreateFund() {
        return this.createFund;
    }
}
