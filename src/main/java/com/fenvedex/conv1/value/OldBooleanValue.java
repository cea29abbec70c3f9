/*
 * Holds a boolean beside a separate null flag, set from a Boolean, a primitive or a buffer's
 * boolean. A value built with either constructor reads as non-null, and the no-argument one starts
 * as false.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

public final class OldBooleanValue extends OldValue
{
    boolean m_value;
    boolean m_isNull;

    //================ Construction Methods ====================================
    
    public OldBooleanValue() {}

    public OldBooleanValue(boolean value) { m_value = value; }

    //================ Public Basic Methods ====================================
    
    public int getTypeCode() { return BOOLEAN_CODE; } 
         
    //================ Public Value Methods ====================================
    
    public void set(Object value) 
    {
        // A null raises only the flag and keeps the old m_value, so get and booleanValue must
        // consult m_isNull first.
        if (value == null) { m_isNull = true; }
        else { m_value = ((Boolean) value).booleanValue(); m_isNull = false; }
    }

    public void set(boolean value) { m_value = value; m_isNull = false; }

    public Object get() 
    { 
        if (m_isNull) { return null; }
        else { return m_value ? Boolean.TRUE : Boolean.FALSE; }
    }
    
    /**
     * Throws NullPointerException through assertNotNull while the flag is raised.
     */
    public boolean booleanValue() { assertNotNull(); return m_value; }

    public boolean isNull() { return m_isNull; }

    //================ Buffer Methods ==========================================

    public void readFromBuffer(OldBuffer buffer) { m_value = buffer.readBoolean(); m_isNull = false; }
}
