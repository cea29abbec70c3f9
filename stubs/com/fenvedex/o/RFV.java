// Stand-in for the new 2.0 store engine (not in this repo): writes a reference: tag 'R', the type id (4 bytes), the object id (8 bytes).
package com.fenvedex.o;

public final class RFV {

    public static void Zv(int typeId, SLV oid, TYW writer) {
        writer.num('R', typeId, 4);
        writer.put(oid.m_oid, 8);
    }
}
