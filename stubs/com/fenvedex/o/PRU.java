// Stand-in for the new 2.0 store engine (not in this repo): one update: its key (SLV object id or STV root name) and its TYW bytes.
package com.fenvedex.o;

public final class PRU {

    final Object m_key;
    final byte[] m_bytes;

    public PRU(int kind, Object key, long version, byte[] bytes) {
        m_key = key;
        m_bytes = bytes;
    }
}
