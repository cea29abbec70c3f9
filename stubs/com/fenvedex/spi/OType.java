// Stand-in for the new 2.0 store engine (not in this repo): a type with its id.
package com.fenvedex.spi;

public final class OType {

    final int m_id;
    final boolean m_entity;

    public OType(int id, boolean entity) {
        m_id = id;
        m_entity = entity;
    }

    public int getId() { return m_id; }

    /** True for a user type whose definition flags have bit 0x1. */
    public boolean isEntity() { return m_entity; }
}
