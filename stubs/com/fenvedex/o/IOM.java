// Stand-in for the new 2.0 store engine (not in this repo): an int to object map, handed on to java.util.HashMap.
package com.fenvedex.o;

import java.util.HashMap;

public class IOM extends HashMap<Integer, Object> {

    public IOM(int capacity, float loadFactor) { super(capacity, loadFactor); }

    public Object s(int key) { return get(key); }

    public void t(int key, Object value) { put(key, value); }
}
