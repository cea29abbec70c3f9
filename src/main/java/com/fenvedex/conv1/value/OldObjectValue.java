/*
 * Holds either an in-memory object or the object and page ids that stand for one. set stores an
 * object and clears both ids, while readFromBuffer fills only the object id and clears the rest.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

public final class OldObjectValue extends OldValue
{
    /**
     * Raised by constructValue for user types and for the Object class.
     */
    boolean m_mayBePC;
    transient long m_objectId;
    transient int m_pageId;
    transient Object m_value;

    //================ Public Basic Methods ====================================
    
    public int getTypeCode() { return OBJECT_CODE; } 
                
    //================ Public Value Methods ====================================
    
    public void set(Object value) { m_value = value; m_objectId = 0; m_pageId = 0; }

    public Object get() { return m_value; }

    /**
     * A value read from a buffer with a nonzero id counts as non-null, even though get then
     * returns null.
     */
    public boolean isNull() { return m_objectId == 0 && m_value == null; }

    //================ Object Methods ==========================================
    
    public final void setObjectId(long objectId) { m_objectId = objectId; }
    public final long getObjectId() { return m_objectId; }
    
    public final void setPageId(int pageId ) { m_pageId = pageId; }
    public final int getPageId() { return m_pageId; }
    
    //================ Buffer Methods ==========================================

    public void readFromBuffer(OldBuffer buffer)
    {
        m_value = null;
        m_pageId = 0;
        m_objectId = buffer.readCompressedULong2();
    }
}
