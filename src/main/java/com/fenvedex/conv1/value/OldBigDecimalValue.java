/*
 * Holds a nullable BigDecimal. set fills it from any object's decimal text, and readFromBuffer
 * fills it from a record of unscaled bytes followed by a scale. The numeric accessors convert the
 * held value with no null check, so they throw NullPointerException when it is null.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

import java.math.BigDecimal;
import java.math.BigInteger;

final class OldBigDecimalValue extends OldValue
{
    BigDecimal m_value;

    //================ Public Basic Methods ====================================
    
    public int getTypeCode() { return BIG_DECIMAL_CODE; } 
        
    //================ Public Value Methods ====================================
    
    public void set(Object value) 
    {
        // Null clears the value. Otherwise the object's text is parsed, so a Double 0.1 yields
        // exactly 0.1, and text that is not a decimal number makes BigDecimal throw
        // NumberFormatException.
        if (value == null) { m_value = null; }
        
        // Cannot use the BigDecimal constructor with double values here, as not accurate
        else { m_value = new BigDecimal(value.toString()); }
    }

    public Object get() { return m_value; }

    public boolean isNull() { return m_value == null; }

    public int intValue() { return m_value.intValue(); }

    public long longValue() { return m_value.longValue(); }

    public float floatValue() { return m_value.floatValue(); }

    public double doubleValue() { return m_value.doubleValue(); }

    /**
     * Drops any fraction, so 12.34 gives 12.
     */
    public BigInteger bigIntegerValue() { return m_value.toBigInteger(); }

    public BigDecimal bigDecimalValue() { return m_value; }
    
    //================ Buffer Methods ==========================================

    public void readFromBuffer(OldBuffer buffer)
    { 
        // Java evaluates arguments left to right, so the unscaled bytes are read before the scale;
        // bytes {0x04, 0xD2} with scale 2 give 1234 scaled to 12.34.
        m_value = new BigDecimal(new BigInteger(buffer.readByteArray()), buffer.readCompressedUInt());
    }
}
