// Stand-in for the new 2.0 store engine (not in this repo): the type of a map field; the code comes from MTH.c.
package com.fenvedex.o;

public final class MTR extends TRF {

    public MTR(int mapCode, Object keyType, Object valueType) { super(MTH.s_classes.get(mapCode).getName()); }
}
