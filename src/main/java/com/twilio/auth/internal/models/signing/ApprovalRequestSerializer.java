/*
 * Turns an approval request and a chosen status into the Base64 text of its Transaction JSON,
 * which is the form that ApprovalRequestSigner signs.
 */
package com.twilio.auth.internal.models.signing;

import com.zendetra.commonandroid.external.TwilioException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.twilio.auth.external.ApprovalRequest;
import com.twilio.auth.external.ApprovalRequestStatus;
import com.twilio.auth.internal.util.EncodingUtils;
import com.twilio.auth.internal.models.DefaultApprovalRequest;

public class ApprovalRequestSerializer {

    /**
     * serializeNulls keeps every key in the output, so an unsigned request still emits
     * "device_signing_time":null.
     */
    private static Gson gson = new GsonBuilder().serializeNulls().create();

    public static String toEncodedJson(final ApprovalRequest request, ApprovalRequestStatus status) {
        try {
            final DefaultApprovalRequest.Transaction jsonTransaction = DefaultApprovalRequest.Transaction.fromRequest(request, status);
            final String json = getGson().toJson(jsonTransaction);
            return EncodingUtils.encodeUtf8Base64(json);
        } catch (Exception e) {
            throw new TwilioException("Error processing Approval Request", -6);
        }
    }

    private static Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }
}
