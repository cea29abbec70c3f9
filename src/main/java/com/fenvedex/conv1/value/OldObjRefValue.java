package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.common.OldObjectRef;

/**
 * The object id and page id are kept as fields and also serialized in m_valueBuffer. Those bytes
 * are what writeIndexKey emits and what getSize measures.
 */
public final class OldObjRefValue extends OldValue
{
    long m_valueObjId;
    int m_valuePageId;
    /**
     * newInstance copies shallowly through clone, so set and readIndexKey give each instance a new
     * buffer rather than overwrite a shared one.
     */
    transient OldBuffer m_valueBuffer = new OldBuffer(16);

    //================ Public Basic Methods ====================================
    
    public int getTypeCode() { return IDENTITY_CODE; }

    //================ Public Value Methods ====================================
    
    public void set(Object value)
    {
        if (value == null) { super.set(value); }
        else
        {
            OldObjectRef ref = (OldObjectRef) value;
            // A new buffer holds only the current key, because getSize takes the position as the
            // key length.
            OldBuffer buffer = m_valueBuffer = new OldBuffer(16);
            buffer.writeCompressedULong2(m_valueObjId = ref.getObjectId());
            buffer.writeCompressedUInt2(m_valuePageId = ref.getPageId());
        }
    }

    public Object get() { return new OldObjectRef(m_valueObjId, m_valuePageId); }
    
    //================ Index Key Methods =======================================

    public void writeIndexKey(OldBuffer buffer) { buffer.writeByteArray(m_valueBuffer.getData(), 0, m_valueBuffer.getPos()); }
    
    public void readIndexKey(OldBuffer buffer)
    {
        // The start position is remembered so the raw bytes just decoded can be copied verbatim,
        // keeping writeIndexKey output identical to the input.
        int pos = buffer.getPos();
        m_valueObjId = buffer.readCompressedULong2();
        m_valuePageId = buffer.readCompressedUInt2();
        
        OldBuffer keyBuffer = m_valueBuffer = new OldBuffer(16);
        keyBuffer.writeByteArray(buffer.getData(), pos, buffer.getPos() - pos);
    }
    
    public void skipIndexKey(OldBuffer buffer)
    {
        // Skips object id then page id without decoding them.
        buffer.skipCompressedUNum2(); 
        buffer.skipCompressedUNum2(); 
    }
    
    public int getSize() { return m_valueBuffer.getPos(); }
    
    //================ Compare Methods =========================================

    public int compare(OldBuffer buffer)
    {
        long objectId  = buffer.readCompressedULong2();
        
        // The page id is skipped, not compared, so keys order by object id alone and equal ids
        // compare equal whatever their pages.
        buffer.skipCompressedUNum2();
        
        if (m_valueObjId < objectId) { return -1; }
        else if (m_valueObjId == objectId) { return 0; }
        else { return 1; }
    }
}
