/*
 * Text encoding helpers. One turns a string into Base64 of its UTF-8 bytes, and the other writes a
 * public key's encoded form as a "PUBLIC KEY" PEM block.
 */
package com.twilio.auth.internal.util;

import com.zendetra.commonandroid.internal.util.CryptoUtils;
import com.twilio.auth.internal.core.crypto.pem.PemObject;
import com.twilio.auth.internal.core.crypto.pem.PemWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;

public class EncodingUtils {

    public static String encodeUtf8Base64(String data) {
        try {
            // Every Java platform must support UTF-8, so the catch below is not expected to run.
            return CryptoUtils.toBase64(data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("UTF-8 not supported");
        }
    }

    /**
     * publicKey.getEncoded supplies the bytes placed inside the PEM armor under the "PUBLIC KEY"
     * label.
     */
    public static String toPem(PublicKey publicKey) {
        String pemValue = "";
        try {
            StringWriter publicKeyPemWriter = new StringWriter();
            PemWriter pemWriter = new PemWriter(publicKeyPemWriter);
            pemWriter.writeObject(new PemObject("PUBLIC KEY", publicKey.getEncoded()));
            // The PEM writer is flushed before the StringWriter is read, so no buffered text is
            // left out of pemValue.
            pemWriter.flush();
            pemWriter.close();
            pemValue = publicKeyPemWriter.toString();
        }catch (IOException e){
            // an empty string is returned on failure
        }
        return pemValue;
    }
}
