// Stand-in for the new 2.0 store engine (not in this repo): a root name, the key of a root update.
package com.fenvedex.o;

public final class STV {

    final String m_name;

    public STV(String name) { m_name = name; }
}
