// Stand-in for the new 2.0 store engine (not in this repo): value helpers: a primitive type's default value, and writing a date
// (tag 'W', class name, getTime() in 8 bytes, nanos in 4 bytes, 0 unless a Timestamp).
package com.fenvedex.o;

import java.lang.reflect.Array;
import java.sql.Timestamp;
import java.util.Date;

public final class VUT {

    final Date m_date;

    VUT(Date date) { m_date = date; }

    public static Object d(Class<?> primitiveType) { return Array.get(Array.newInstance(primitiveType, 1), 0); }

    public static VUT i(Date date) { return new VUT(date); }

    public void O(TYW writer) {
        writer.tag('W');
        writer.str(m_date.getClass().getName());
        writer.put(m_date.getTime(), 8);
        writer.put(m_date instanceof Timestamp ts ? ts.getNanos() : 0, 4);
    }
}
