/*
 * Collects server errors from a response: an optional top-level "error" string, and an "errors"
 * array whose code and message pairs become ErrorResponse objects. parseResponse resets both on
 * each call. The getters then combine them as the first code, as newline-joined messages, or as
 * the value of an error= pair inside those messages.
 */
package com.evroria.android.api.json;

import com.evroria.android.model.ErrorResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorParser extends BaseJsonParser {
    private static final String ERROR = "error";
    private static final String ERRORS = "errors";
    private static final String ERROR_CODE = "error_code";
    private static final String ERROR_MESSAGE = "error_message";

    private String error;
    private List<ErrorResponse> errors;

    @Override
    public void parseResponse(JSONObject json) {
        super.parseResponse(json);

        errors = new ArrayList<ErrorResponse>();
        error = null;

        try {
            // Checked after super has stored the value. A null response leaves errors empty, so
            // getFirstErrorCode returns -1.
            if (json == null) {
                error = "JSON object is null";
                return;
            }
            if (jsonObject.has(ERROR)) {
                error = jsonObject.getString(ERROR);
            }

            if (jsonObject.has(ERRORS)) {
                JSONArray jsonErrors = this.jsonObject.getJSONArray(ERRORS);

                for (int i = 0; i < jsonErrors.length(); i++) {
                    JSONObject jsonError = jsonErrors.getJSONObject(i);
                    ErrorResponse error = new ErrorResponse();

                    if (jsonError.has(ERROR_CODE)) {
                        // The code is read as text and then parsed, so 100 and "100" both give
                        // 100.
                        error.setNumber(Integer.parseInt(jsonError.getString(ERROR_CODE)));
                    }

                    if (jsonError.has(ERROR_MESSAGE)) {
                        error.setMessage(jsonError.getString(ERROR_MESSAGE));
                    }

                    errors.add(error);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs parseResponse to have run first, because errors is null until then. Returns -1 when
     * the array was absent or empty.
     */
    public Integer getFirstErrorCode() {
        if (errors.size() > 0) {
            return errors.get(0).getNumber();
        }
        return -1;
    }

    public String getErrorResponseMessages() {
        return getErrorResponseMessages(false);
    }

    public String getErrorResponseMessages(Boolean parseMessageData) {
        StringBuilder messages = new StringBuilder();

        //skip getting "error" if parsing details
        if (error != null && !parseMessageData) {

            messages.append(error);
        }

        // A separator is added only when something comes before it. For example, error "Bad" with
        // messages "A" and "B" gives Bad, A and B on separate lines, or just A and B when
        // parseMessageData is true.
        for (ErrorResponse err : errors) {
            if (messages.length() > 0) {
                messages.append("\n");
            }

            messages.append(err.getMessage());
        }
        return messages.toString();
    }

    public String getParsedErrorMessageDetails() {
        String errorsString = getErrorResponseMessages(true);
        // Only the array messages are searched, not the top-level error, and they are split on
        // "&". For "code=5&error=Name taken", the first error= piece yields "Name taken" after its
        // 6-character prefix is dropped; the result is "" if no piece matches.
        for (String keyValue : errorsString.split(Pattern.quote("&"))) {
            if (keyValue.startsWith("error=")) {
                return keyValue.substring(6);
            }
        }
        return "";
    }

}
