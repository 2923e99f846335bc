/*
 * Reads the payment token and the return address from the OrdersPaymentCreateTokenResult start tag
 * into an OrderToken and URL-decodes the address, while the parent gathers any Error elements.
 */
package com.evroria.android.api.xml;

import com.evroria.android.model.OrderToken;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class OrderTokenParser extends ErrorParser {

    private static final String TAG_NAME = "OrdersPaymentCreateTokenResult";
    private static final String RETURN_URL = "ReturnURL";
    private static final String TOKEN_ID = "TokenID";

    private OrderToken orderToken;

    public OrderTokenParser() {}

    @Override
    public void parseStartTag(String tagName, Map<String, String> attrs, String currentValue) {
        super.parseStartTag(tagName, attrs, currentValue);

        if (tagName.equalsIgnoreCase(TAG_NAME)) {
            // Created only when the result tag is seen, so getOrderToken returns null for a
            // response without it; a repeated tag replaces the earlier token.
            orderToken = new OrderToken();

            if (attrs.get(TOKEN_ID) != null) {
                orderToken.setToken(attrs.get(TOKEN_ID));
            }
            if (attrs.get(RETURN_URL) != null) {
                try {
                    // Decodes percent escapes and plus signs, so "a%2Fb+c" becomes "a/b c". UTF-8
                    // is a standard charset, so the catch leaves the return address unset only in
                    // theory.
                    orderToken.setReturnUrl(URLDecoder.decode(attrs.get(RETURN_URL), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void parseEndTag(String tagName, Map<String, String> attrs, String currentValue) {
        super.parseEndTag(tagName, attrs, currentValue);
    }

    public OrderToken getOrderToken() {
        return orderToken;
    }
}
