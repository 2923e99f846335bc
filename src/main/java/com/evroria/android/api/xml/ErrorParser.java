/*
 * Turns each Error element into an ErrorResponse at its end tag, taking the Number attribute as an
 * integer and the element's text as the message. The results stay in one list for the parser's
 * lifetime. Subclasses call these callbacks through super, so errors are gathered alongside their
 * own results.
 */
package com.evroria.android.api.xml;

import com.evroria.android.model.ErrorResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ErrorParser extends BaseXMLParser {

    public static final String TAG_NAME = "Error";
    private static final String NUMBER = "Number";

    private List<ErrorResponse> errorResponseList;

    public ErrorParser() {
        errorResponseList = new ArrayList<>();
    }

    @Override
    public void parseStartTag(String tagName, Map<String, String> attrs, String currentValue) {}

    @Override
    public void parseEndTag(String tagName, Map<String, String> attrs, String currentValue) {
        if (tagName.equalsIgnoreCase(TAG_NAME) && errorResponseList != null) {

            ErrorResponse error = new ErrorResponse();

            if (attrs.get(NUMBER) != null) {
                // A non-numeric Number attribute makes Integer.valueOf throw
                // NumberFormatException.
                error.setNumber(Integer.valueOf(attrs.get(NUMBER)));
            }

            error.setMessage(currentValue);

            errorResponseList.add(error);
        }
    }

    public List<ErrorResponse> getErrorResponseList() {
        return errorResponseList;
    }

    public Boolean hasErrors() {
        return errorResponseList.size() > 0;
    }

    public String getErrorResponseMessages() {
        StringBuilder sb = new StringBuilder();

        // Each message is followed by a newline, so errors "A" and "B" give "A\nB\n"; an empty
        // list gives an empty string.
        for (ErrorResponse errorResponse : errorResponseList) {
            sb.append(errorResponse.getMessage()).append("\n");
        }

        return sb.toString();
    }
}
