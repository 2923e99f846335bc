/*
 * Supplies a PemObject for PemWriter to write.
 */
package com.twilio.auth.internal.core.crypto.pem;

public interface PemSource {
    PemObject toPemObject() throws PemException;
}
