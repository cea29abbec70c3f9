// Stand-in for the new 2.0 store engine (not in this repo): numbers collection and map classes (codes 0, 1, 2... in order of first use).
package com.fenvedex.o;

import java.util.ArrayList;

public final class MTH {

    static final ArrayList<Class<?>> s_classes = new ArrayList<>();

    public static int c(Class<?> type) {
        if (!s_classes.contains(type)) {
            s_classes.add(type);
        }
        return s_classes.indexOf(type);
    }
}
