// Stand-in for the new 2.0 store engine (not in this repo): a list, handed on to java.util.ArrayList.
package com.fenvedex.o;

import java.util.ArrayList;

public class ALS extends ArrayList<Object> {

    public ALS(int capacity) { super(capacity); }

    public void a(Object value) { add(value); }

    public void p(Object value) { add(value); }

    public Object r() { return remove(size() - 1); }

    public void d() { clear(); }

    public int j() { return size(); }

    public Object g(int index) { return get(index); }

    public boolean m() { return isEmpty(); }
}
