// Stand-in for the new 2.0 store engine (not in this repo): a batch of updates, each with its type id (-2 for a root).
package com.fenvedex.o;

import java.util.ArrayList;

public final class VLS {

    final ArrayList<Integer> m_typeIds = new ArrayList<>();
    final ArrayList<PRU> m_updates = new ArrayList<>();

    public void Zp() {
        m_typeIds.clear();
        m_updates.clear();
    }
}
