// Stand-in for the new 2.0 store engine (not in this repo): the configuration, which holds the logger.
package com.fenvedex.o;

public final class CFG {

    final LGR m_logger = new LGR();

    public static CFG f(Object source) { return new CFG(); }

    /** The logging settings, which are kept in the configuration itself. */
    public CFG i() { return this; }

    public LGR b() { return m_logger; }
}
