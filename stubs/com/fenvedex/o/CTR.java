// Stand-in for the new 2.0 store engine (not in this repo): the type of a collection field; the code comes from MTH.c.
package com.fenvedex.o;

public final class CTR extends TRF {

    public CTR(int collectionCode, Object elementType) { super(MTH.s_classes.get(collectionCode).getName()); }
}
