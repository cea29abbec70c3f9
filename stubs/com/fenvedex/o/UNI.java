// Stand-in for the new 2.0 store engine (not in this repo): a constant passed to the schema and type managers; nothing to do here.
package com.fenvedex.o;

public final class UNI {

    public static final UNI a = new UNI();
}
