// Stand-in for the new 2.0 store engine (not in this repo): passed to TYM; nothing to do here.
package com.fenvedex.o;

public final class JPE {

    public JPE(CFG config) {
    }
}
