// Stand-in for the new 2.0 store engine (not in this repo): an object id, the key of an object update or the target of a reference.
package com.fenvedex.o;

public final class SLV {

    final long m_oid;

    public SLV(long oid) { m_oid = oid; }
}
