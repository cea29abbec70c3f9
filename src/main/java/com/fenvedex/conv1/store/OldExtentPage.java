/*
 * A B-tree page whose key and value delegates are fixed to the dummy and identity type codes on
 * init. setKeyValueTypes leaves them unchanged.
 */
package com.fenvedex.conv1.store;

import com.fenvedex.conv1.common.OldTypeCodes;
import com.fenvedex.conv1.value.OldValue;

public final class OldExtentPage extends OldBTreePage {

    protected void init() {
        super.init();
        initKeyAndValueDelegates();
    }

    void initKeyAndValueDelegates() {
        m_keyDelegate = OldValue.constructValue(OldTypeCodes.DUMMY_CODE);
        m_valueDelegate = OldValue.constructValue(OldTypeCodes.IDENTITY_CODE);
    }

    public void setKeyValueTypes(OldValue key, OldValue value) {
    }
}
