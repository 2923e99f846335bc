/*
 * Writes PEM-style text: a BEGIN line with the object's type, then optional "name: value" header
 * lines, then the content as Base64 in lines of at most 64 characters, then a matching END line.
 * Any PemSource is first turned into a PemObject. All output passes through BufferedWriter, so the
 * caller must flush or close the writer.
 */
package com.twilio.auth.internal.core.crypto.pem;

import com.twilio.auth.internal.core.crypto.util.Platform;
import com.twilio.auth.internal.core.crypto.util.encoders.Base64;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

public class PemWriter extends BufferedWriter {

    /**
     * Reused for every output line in writeBase64; its length sets the 64-character line width.
     */
    private char[] buffer = new char[64];
    /**
     * Length of the platform line separator, or 2 when Platform returns none.
     */
    private final int lineLength;

    public PemWriter(Writer out) {
        super(out);
        String nl = Platform.lineSeparator();
        if (nl != null) {
            lineLength = nl.length();
        } else {
            lineLength = 2;
        }
    }

    public void writeObject(PemSource pemSource) throws IOException {
        PemObject pemObj = pemSource.toPemObject();

        writeBegin(pemObj.getName());

        // The blank line that separates headers from the body is written only when headers exist.
        if (!pemObj.getHeaders().isEmpty()) {
            for (Iterator it = pemObj.getHeaders().iterator(); it.hasNext();) {
                PemHeader hdr = (PemHeader) it.next();
                write(hdr.getName());
                write(": ");
                write(hdr.getValue());
                newLine();
            }

            newLine();
        }

        writeBase64(pemObj.getContent());

        writeEnd(pemObj.getName());
    }

    private void writeBase64(byte[] bytes) throws IOException {
        byte[] encoding = Base64.encode(bytes);

        // Write the encoded data in lines of at most 64 characters
        for (int buf_i = 0; buf_i < encoding.length; buf_i += buffer.length) {
            int b = 0;
            for (b = 0; b != buffer.length; b++) {
                if (buf_i + b >= encoding.length) {
                    break;
                }
                buffer[b] = (char) encoding[buf_i + b];
            }
            write(buffer, 0, b);
            newLine();
        }
    }

    private void writeBegin(String type) throws IOException {
        write("-----BEGIN " + type + "-----");
        newLine();
    }


    private void writeEnd(String type) throws IOException {
        write("-----END " + type + "-----");
        newLine();
    }

}
