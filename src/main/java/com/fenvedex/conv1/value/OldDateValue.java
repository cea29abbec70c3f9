/*
 * Wraps a nullable Date, set by a cast from any object or read from the buffer as a compressed
 * long of milliseconds since the epoch. get hands back the held instance itself.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

import java.util.Date;

final class OldDateValue extends OldValue
{
    /**
     * Marked transient, so Java serialization leaves it out.
     */
    transient Date m_value;
    
    //================ Public Basic Methods ====================================
    
    public int getTypeCode() { return DATE_CODE; } 

    //================ Public Value Methods ====================================
    
    public void set(Object value) { m_value = (Date) value; }

    public Object get() { return m_value; }

    public boolean isNull() { return m_value == null; }

    //================ Buffer Methods ==========================================

    public void readFromBuffer(OldBuffer buffer)
    { 
        m_value = new Date(buffer.readCompressedLong());
    }
}
