package com.twilio.auth.internal.core.crypto.util.encoders;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Standard base64 alphabet with '=' padding. No line breaks are added.
 */
public class Base64Encoder implements Encoder {

    protected final byte[] ALPHABET = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
            'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k',
            'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', '+', '/' };
    protected byte PAD = '=';

    /**
     * Maps ASCII codes back to alphabet positions. Codes outside the alphabet stay -1.
     */
    protected final byte[] decodeTable = new byte[128];

    public Base64Encoder() {
        this.initDecodeTable();
    }

    protected void initDecodeTable() {
        int i;
        for (i = 0; i < this.decodeTable.length; ++i) {
            this.decodeTable[i] = (byte) -1;
        }

        for (i = 0; i < this.ALPHABET.length; i++) {
            this.decodeTable[this.ALPHABET[i]] = (byte) i;
        }
    }

    @Override
    public int encode(byte[] data, int off, int length, OutputStream out) throws IOException {
        // Full 3-byte groups go through the loop, and 1 or 2 leftover bytes are padded below. For
        // example, 5 bytes give one group plus 2 leftovers, 8 chars.
        int modulus = length % 3;
        int dataLength = (length - modulus);
        int a1, a2, a3;

        for (int i = off; i < off + dataLength; i += 3) {
            a1 = data[i] & 0xff;
            a2 = data[i + 1] & 0xff;
            a3 = data[i + 2] & 0xff;

            // 24 bits split into four 6-bit indexes. The & 0x3F drops bits shifted in from the
            // neighbouring byte.
            out.write(ALPHABET[(a1 >>> 2) & 0x3F]);
            out.write(ALPHABET[((a1 << 4) | (a2 >>> 4)) & 0x3F]);
            out.write(ALPHABET[((a2 << 2) | (a3 >>> 6)) & 0x3F]);
            out.write(ALPHABET[a3 & 0x3F]);
        }

        switch (modulus) {
        case 1:
            a1 = data[off + dataLength] & 0xff;

            // There is no need to look forward: 3 bytes are encoded as 4
            // chars, where the second
            // char contains only the lower 2 bits of the first byte
            out.write(ALPHABET[(a1 >>> 2) & 0x3F]);
            out.write(ALPHABET[(a1 << 4) & 0x3F]);
            out.write(PAD);
            out.write(PAD);
            break;

        case 2:
            a1 = data[off + dataLength] & 0xff;
            a2 = data[off + dataLength + 1] & 0xff;

            // There is no need to look forward: 3 bytes are encoded as 4
            // chars, where the third
            // char contains only the lower 4 bits of the second byte
            out.write(ALPHABET[(a1 >>> 2) & 0x3F]);
            out.write(ALPHABET[((a1 << 4) | (a2 >>> 4)) & 0x3F]);
            out.write(ALPHABET[(a2 << 2) & 0x3F]);
            out.write(PAD);
            break;

        case 0:
        default:
            break;
        }

        // The number of chars written, always a multiple of 4.
        return (dataLength / 3 * 4) + (modulus == 0 ? 0 : 4);
    }

}
