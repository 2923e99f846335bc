/*
 * Parses address-info responses by passing every start and end tag unchanged to AddressParser,
 * which fills the single Address that getAddress returns.
 */
package com.evroria.android.api.xml;

import java.util.Map;

public class AddressInfoParser extends AddressParser {

    private static final String TAG_NAME = "GetAddressInfoResult";

    @Override
    public void parseStartTag(String tag, Map<String, String> attributes, String value) {
        super.parseStartTag(tag, attributes, value);
    }

    @Override
    public void parseEndTag(String tag, Map<String, String> attributes, String value) {
        super.parseEndTag(tag, attributes, value);
    }
}
