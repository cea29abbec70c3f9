/*
 * Holds a float beside a separate null flag. set narrows any Number with floatValue, and the
 * accessors cast after assertNotNull. upgrade writes another value's float into the buffer.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

final class OldFloatValue extends OldValue
{
    protected float m_value;
    boolean m_isNull;

    //================ Public Basic Methods ====================================
    
    public int getTypeCode() { return FLOAT_CODE; } 
    
    //================ Public Value Methods ====================================
    
    public void set(Object value) 
    { 
        // A null raises only the flag and keeps the old number; a Double 0.1 is rounded to the
        // nearest float.
        if (value == null) { m_isNull = true; }
        else { m_value = ((Number) value).floatValue(); m_isNull = false; }    
    }

    public Object get() { return m_isNull ? null : Float.valueOf(m_value); }

    public boolean isNull() { return m_isNull; }

    public int intValue()       { assertNotNull(); return (int) m_value; }
    public long longValue()     { assertNotNull(); return (long) m_value; }
    public float floatValue()   { assertNotNull(); return m_value; }
    /**
     * Widening keeps the float's binary value, so 0.1f reads back as 0.10000000149011612 rather
     * than 0.1.
     */
    public double doubleValue() { assertNotNull(); return m_value; }
    
    //================ Buffer Methods ==========================================

    public void upgrade(OldValue oldValue, OldBuffer buffer) { buffer.writeFloat(oldValue.floatValue()); }

    public void readFromBuffer(OldBuffer buffer)
    { 
        m_value = buffer.readFloat();
        m_isNull = false;
    }
}
