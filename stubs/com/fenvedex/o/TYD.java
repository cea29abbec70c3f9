// Stand-in for the new 2.0 store engine (not in this repo): what MST.Z4 returns; its f() value is passed back to MST.Z3.
package com.fenvedex.o;

public final class TYD {

    final int m_index;

    TYD(int index) { m_index = index; }

    public int f() { return m_index; }
}
