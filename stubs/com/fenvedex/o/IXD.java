// Stand-in for the new 2.0 store engine (not in this repo): an index definition: its field paths and whether it is optimized.
package com.fenvedex.o;

public final class IXD {

    final String[] m_paths;
    final boolean m_optimized;

    public IXD(Object name, String[] paths, boolean optimized) {
        m_paths = paths;
        m_optimized = optimized;
    }
}
