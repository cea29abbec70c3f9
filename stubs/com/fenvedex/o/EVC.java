// Stand-in for the new 2.0 store engine (not in this repo): collects updates until MST.YO writes them.
package com.fenvedex.o;

public final class EVC {

    final VLS m_batch = new VLS();

    public EVC(CFG config, MST store, String prefix) {
    }

    public void e(int typeId, PRU update, boolean b) {
        m_batch.m_typeIds.add(typeId);
        m_batch.m_updates.add(update);
    }

    public VLS g() { return m_batch; }

    public void Zp() { m_batch.Zp(); }
}
