/*
 * A pair of two values of independent types, each fixed at construction.
 */
package com.evroria.android.util;

public class Tuple<First, Last> {

    public final First first;
    public final Last last;

    public Tuple(First first, Last last) {
        this.first = first;
        this.last = last;
    }
}
