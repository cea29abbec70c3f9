// Stand-in for the new 2.0 store engine (not in this repo): the type of a field, kept as the text the new file shows.
package com.fenvedex.o;

public class TRF {

    final String m_name;

    TRF(String name) { m_name = name; }

    public static TRF b(Class<?> type) { return new TRF(type.getName()); }
}
