/*
 * Writes an encoding of a byte range to a stream and returns a length.
 */
package com.twilio.auth.internal.core.crypto.util.encoders;

import java.io.IOException;
import java.io.OutputStream;

public interface Encoder {

    int encode(byte[] data, int off, int length, OutputStream out) throws IOException;

}
