// Stand-in for the new 2.0 store engine (not in this repo): a field definition.
package com.fenvedex.o;

public final class MDF {

    final String m_name;
    final TRF m_type;
    final int m_persistence;

    public MDF(String name, TRF type, int persistence, int flags, Object a, Object b) {
        m_name = name;
        m_type = type;
        m_persistence = persistence;
    }

    /** True for a persistent field (persistence 3). */
    public boolean v() { return m_persistence == 3; }
}
