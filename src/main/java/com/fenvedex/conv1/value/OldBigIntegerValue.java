package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * The BigInteger reference is the null marker: a null m_value means a null value, so there is no
 * separate flag.
 */
final class OldBigIntegerValue extends OldValue
{
    BigInteger m_value;

    //================ Public Basic Methods ====================================
    
    public int getTypeCode() { return BIG_INTEGER_CODE; } 
        
    //================ Public Value Methods ====================================
    
    public void set(Object value) 
    {
        if (value == null) { m_value = null; }
        
        // Goes through the decimal string, so any Number (or its text) gives its integral value
        else { m_value = new BigDecimal(value.toString()).toBigInteger(); }
    }

    public Object get() { return m_value; }

    public boolean isNull() { return m_value == null; }

    public int intValue() { return m_value.intValue(); }

    public long longValue() { return m_value.longValue(); }

    public float floatValue() { return m_value.floatValue(); }

    public double doubleValue() { return m_value.doubleValue(); }

    public BigInteger bigIntegerValue() { return m_value; }

    public BigDecimal bigDecimalValue() { return new BigDecimal(m_value); }
    
    //================ Buffer Methods ==========================================

    public void readFromBuffer(OldBuffer buffer)
    { 
        // The value is stored as big-endian two's complement bytes.
        m_value = new BigInteger(buffer.readByteArray());
    }
}
