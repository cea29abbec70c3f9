// Stand-in for the new 2.0 store engine (not in this repo): a map, handed on to java.util.HashMap.
package com.fenvedex.o;

import java.util.HashMap;

public class HMP extends HashMap<Object, Object> {

    public HMP(int capacity, float loadFactor) { super(capacity, loadFactor); }

    public Object t(Object key) { return get(key); }

    public void u(Object key, Object value) { put(key, value); }

    public boolean j() { return isEmpty(); }

    /** One entry, as HTI hands it out. */
    public static final class f {
        public Object _b; // key
        public Object _d; // value
    }
}
