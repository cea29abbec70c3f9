// Stand-in for the new 2.0 store engine (not in this repo): the type of a primitive field.
package com.fenvedex.o;

public final class STR extends TRF {

    public STR(Class<?> type, Object defaultValue) { super(type.getName()); }
}
