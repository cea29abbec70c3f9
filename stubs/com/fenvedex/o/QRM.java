// Stand-in for the new 2.0 store engine (not in this repo): the open mode passed to MST.ap; the file is always created or truncated.
package com.fenvedex.o;

public final class QRM {

    public static final QRM c = new QRM();
}
