/*
 * Signs an approval request decision with RSA. signRequest serializes the request with the given
 * status into Base64 JSON, signs those Base64 characters with SHA256withRSA, and returns the
 * encoded data and the Base64 signature as a pair.
 */
package com.twilio.auth.internal.models.signing;

import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.zendetra.commonandroid.external.TwilioException;
import com.twilio.auth.external.ApprovalRequest;
import com.twilio.auth.external.ApprovalRequestStatus;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

public class ApprovalRequestSigner {

    public String sign(final String data, final PrivateKey privateKey) throws GeneralSecurityException {
        final Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(privateKey);

        // getBytes uses the default charset, and Base64 input is plain ASCII, so the bytes come
        // out the same under any common charset.
        sig.update(data.getBytes());
        // NO_WRAP keeps the signature on a single line with no newlines.
        final byte[] signedData = Base64.encode(sig.sign(), Base64.NO_WRAP);

        return new String(signedData);
    }

    public Pair<String, String> signRequest(ApprovalRequestStatus status, ApprovalRequest response, PrivateKey key) {
        try {
            final String encodedData = ApprovalRequestSerializer.toEncodedJson(response, status);
            final String signature = sign(encodedData, key);
            Log.d("Signer", "Signing approval request");
            return new Pair<>(encodedData, signature);
        } catch (GeneralSecurityException e) {
            throw TwilioException.error("Error processing Approval Request", -8);
        }
    }
}
