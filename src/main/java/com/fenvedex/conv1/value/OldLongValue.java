/*
 * Holds a long beside a separate null flag. set takes any Number through longValue, and the
 * accessors cast after assertNotNull. The buffer form is a compressed long, both when reading and
 * when upgrading another value.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

final class OldLongValue extends OldValue
{
    long m_value;
    boolean m_isNull;

    //================ Public Basic Methods ====================================
    
    public int getTypeCode() { return LONG_CODE; } 
    
    //================ Public Field Methods ====================================
    
    public void set(Object value) 
    { 
        if (value == null) { m_isNull = true; }
        else { m_value = ((Number) value).longValue(); m_isNull = false; }
    }

    public Object get() { return m_isNull ? null : Long.valueOf(m_value); }

    public boolean isNull() { return m_isNull; }

    /**
     * Keeps only the low 32 bits, so 4294967301 (2^32+5) gives 5.
     */
    public int intValue()       { assertNotNull(); return (int) m_value; }
    public long longValue()     { assertNotNull(); return m_value; }
    /**
     * Values above 2^53 can lose their low digits, so 2^53+1 becomes 2^53.
     */
    public float floatValue()   { assertNotNull(); return (float) m_value; }
    public double doubleValue() { assertNotNull(); return (double) m_value; }

    //================ Buffer Methods ==========================================

    public void upgrade(OldValue oldValue, OldBuffer buffer) { buffer.writeCompressedLong(oldValue.longValue()); }
    
    public void readFromBuffer(OldBuffer buffer)
    { 
        m_value = buffer.readCompressedLong();
        m_isNull = false;
    }
}
