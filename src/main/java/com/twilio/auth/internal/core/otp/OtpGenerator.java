/*
 * Produces numeric one-time codes from a secret seed and a time counter. generate and
 * generateSeries turn the corrected time from TimeSync into decimal counter strings. generateCode
 * computes HMAC-SHA1 over the counter bytes, keyed by the seed bytes, then picks hex digits at an
 * offset taken from the hash and reduces them to the requested number of decimal digits. All
 * callers share one instance obtained through getInstance.
 */
package com.twilio.auth.internal.core.otp;

import com.zendetra.commonandroid.external.TwilioException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OtpGenerator {

    /**
     * Indexed by digit count; with nine entries, digits can be at most 8.
     */
    private static final int[] POWERS_OF_TEN = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000 };
    private static OtpGenerator instance = null;

    protected OtpGenerator() {}

    public static OtpGenerator getInstance() {
        if (instance == null) {
            instance = new OtpGenerator();
        }

        return instance;
    }

    public String toHex(byte[] bytes) {
        StringBuffer generatedHex = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking makes each byte unsigned, so 0x0a gives "a", which is padded below to "0a",
            // and -1 gives "ff".
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                // could use a for loop, but we're only dealing with a single
                // byte
                generatedHex.append('0');
            }
            generatedHex.append(hex);
        }
        return generatedHex.toString();
    }

    private byte[] hmac(byte[] key, byte[] message)
            throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException {
        Mac mac;
        try {
            mac = Mac.getInstance("HmacSHA1");
        } catch (NoSuchAlgorithmException exception) {
            // Fall back to the alternative algorithm name
            mac = Mac.getInstance("HMAC-SHA-1");
        }

        SecretKeySpec signingKey = new SecretKeySpec(key, "RAW");
        mac.init(signingKey);
        return mac.doFinal(message);
    }

    public String generateCode(byte[] key, byte[] message, int digits)
            throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException {
        if (digits >= POWERS_OF_TEN.length) {
            throw new TwilioException("Invalid digits param", -2);
        }
        byte[] hash = hmac(key, message);
        // The low four bits of the last hash byte give a value from 0 to 15. It indexes the hex
        // string, not the bytes. A 20-byte SHA-1 hash has 40 hex characters, so with at most 8
        // digits the substring stays in range.
        int offset = hash[hash.length - 1] & 0xF;
        String hashHex = toHex(hash);
        String hexString = hashHex.substring(offset, offset + digits);
        // Example: with digits 6, hex "1a2b3c" is 1715004, and 1715004 % 1000000 gives 715004; a
        // shorter result such as 42 is padded below to "000042".
        Long binCode = Long.parseLong(hexString, 16) % POWERS_OF_TEN[digits];
        String result = binCode.toString();
        while (result.length() < digits) {
            result = "0" + result;
        }
        return result;
    }

    public String currentCounter() {
        return Long.toString(TimeSync.getCorrectedTime());
    }

    public String generate(String secretSeed, int digits) {

        if (secretSeed == null) {
            throw new TwilioException("Invalid secretSeed", -2);
        }

        String counter = currentCounter();

        try {
            // Checked crypto failures become TwilioException code -10; an invalid digit count has
            // already thrown code -2 from generateCode.
            return generateCode(secretSeed.getBytes(), counter.getBytes(), digits);
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException e) {
            throw new TwilioException(e, -10);
        }
    }

    public ArrayList<String> generateSeries(String secretSeed, int count, int digits) {

        // Unlike generate, a null seed gives an empty list instead of an exception, and a count of
        // zero or less also gives an empty list.
        if (secretSeed == null) {
            return new ArrayList<>();
        }

        String currentTime = currentCounter();
        int time = Integer.parseInt(currentTime);
        ArrayList<String> totpSeries = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            try {
                // Codes are made for the counters time, time + 1 and so on, and any crypto failure
                // is wrapped as code -12.
                String counter = Integer.toString(time + i);
                String otp = generateCode(secretSeed.getBytes(), counter.getBytes(), digits);
                totpSeries.add(otp);
            } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException e) {
                throw new TwilioException(e, -12);
            }
        }

        return totpSeries;
    }
}
