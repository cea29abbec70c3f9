/*
 * Holds a double beside a separate null flag. set accepts any Number, and the typed accessors cast
 * after assertNotNull. upgrade writes another value's double into the buffer in this type's
 * encoding.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

final class OldDoubleValue extends OldValue
{
    double m_value;
    boolean m_isNull;

    //================ Public Basic Methods ====================================
    
    public int getTypeCode() { return DOUBLE_CODE; }  
    
    //================ Public Value Methods ====================================
      
    public void set(Object value) 
    { 
        // A null raises only the flag and keeps the old number; a non-Number throws
        // ClassCastException.
        if (value == null) { m_isNull = true; }
        else { m_value = ((Number) value).doubleValue(); m_isNull = false; }
    }

    public Object get() { return m_isNull ? null : Double.valueOf(m_value); }

    public boolean isNull() { return m_isNull; }

    /**
     * The cast truncates toward zero, so 2.7 gives 2 and -2.7 gives -2.
     */
    public int intValue()       { assertNotNull(); return (int) m_value; }
    public long longValue()     { assertNotNull(); return (long) m_value; }
    public float floatValue()   { assertNotNull(); return (float) m_value; }
    public double doubleValue() { assertNotNull(); return m_value; }

    //================ Buffer Methods ==========================================

    public void upgrade(OldValue oldValue, OldBuffer buffer) { buffer.writeDouble(oldValue.doubleValue()); }

    public void readFromBuffer(OldBuffer buffer)
    { 
        m_value = buffer.readDouble();
        m_isNull = false;
    }
}
