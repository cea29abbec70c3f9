// Stand-in for the new 2.0 store engine (not in this repo): an iterator over the entries of an HMP.
package com.fenvedex.o;

import java.util.Iterator;
import java.util.Map;

public final class HTI {

    final Iterator<Map.Entry<Object, Object>> m_it;

    public HTI(HMP map) { m_it = map.entrySet().iterator(); }

    /** The next entry, or null after the last one. */
    public HMP.f a() {
        if (!m_it.hasNext()) {
            return null;
        }
        final Map.Entry<Object, Object> e = m_it.next();
        final HMP.f entry = new HMP.f();
        entry._b = e.getKey();
        entry._d = e.getValue();
        return entry;
    }
}
