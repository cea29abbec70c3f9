// Stand-in for the new 2.0 store engine (not in this repo): a type definition: flags (0x1 entity, 4 embeddable, 0x100 abstract),
// super type name, fields and indexes.
package com.fenvedex.o;

public final class TDF {

    int m_flags;
    String m_superName;
    MDF[] m_fields = {};
    ALS m_indexes = new ALS(0);

    public TDF(String name) {
    }

    public void Q(int flags) { m_flags = flags; }

    public void aa(String superName) { m_superName = superName; }

    /** Also names the super type; the stand-in keeps the name given to aa. */
    public void Y(String superName) {
    }

    public void W(MDF[] fields) { m_fields = fields; }

    public void T(ALS indexes) { m_indexes = indexes; }

    /** The super type's name, or null. */
    public String u() { return m_superName; }
}
