package com.fenvedex.conv1.store;

import com.fenvedex.conv1.value.OldValue;

public final class OldExtentPage extends OldBTreePage {

    protected void init() {
        super.init();
        initKeyAndValueDelegates();
    }

    /**
     * Key and value delegates use fixed value type codes, and setKeyValueTypes ignores its
     * arguments.
     */
    void initKeyAndValueDelegates() {
        m_keyDelegate = OldValue.constructValue(16);
        m_valueDelegate = OldValue.constructValue(15);
    }

    public void setKeyValueTypes(OldValue key, OldValue value) {
    }
}
