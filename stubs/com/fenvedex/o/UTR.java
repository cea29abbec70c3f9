// Stand-in for the new 2.0 store engine (not in this repo): the type of a field that holds a user type.
package com.fenvedex.o;

public final class UTR extends TRF {

    public UTR(String typeName) { super(typeName); }
}
