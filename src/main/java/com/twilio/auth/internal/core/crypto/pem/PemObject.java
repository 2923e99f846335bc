/*
 * Carries one PEM item for PemWriter to render: a type name, a list of PemHeader entries and the
 * raw content bytes. Headers are exposed only through an unmodifiable view, which defaults to a
 * shared empty list. toPemObject returns the object itself, so it can be written directly.
 */
package com.twilio.auth.internal.core.crypto.pem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PemObject implements PemSource {
    private static final List EMPTY_HEADERS = Collections.unmodifiableList(new ArrayList());
    private String name;
    private List headers;
    private byte[] content;

    public PemObject(String type, byte[] content) {
        this(type, EMPTY_HEADERS, content);
    }

    public PemObject(String type, List headers, byte[] content) {
        this.name = type;
        this.headers = Collections.unmodifiableList(headers);
        this.content = content;
    }

    public String getName() {
        return this.name;
    }

    public List getHeaders() {
        return this.headers;
    }

    public byte[] getContent() {
        return this.content;
    }

    @Override
    public PemObject toPemObject() throws PemException {
        return this;
    }

}
