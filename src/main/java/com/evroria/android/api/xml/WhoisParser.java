/*
 * Keeps the text of the WhoisData element, read at its end tag, while the parent collects errors.
 * getWhoisData returns null until that tag ends, and a later WhoisData element replaces the value.
 */
package com.evroria.android.api.xml;

import java.util.Map;

public class WhoisParser extends ErrorParser {

    private static final String TAG = "WhoisData";

    private String whoisData;

    @Override
    public void parseStartTag(String tagName, Map<String, String> attrs, String currentValue) {
        super.parseStartTag(tagName, attrs, currentValue);
    }

    @Override
    public void parseEndTag(String tagName, Map<String, String> attrs, String currentValue) {
        super.parseEndTag(tagName, attrs, currentValue);

        if (tagName.equalsIgnoreCase(TAG)) {
            whoisData = currentValue;
        }
    }

    public String getWhoisData() {
        return whoisData;
    }
}
