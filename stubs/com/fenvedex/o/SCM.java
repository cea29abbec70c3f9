// Stand-in for the new 2.0 store engine (not in this repo): the schema manager; nothing to do here.
package com.fenvedex.o;

public final class SCM {

    public SCM(CFG config, UNI unit, ClassLoader loader) {
    }
}
