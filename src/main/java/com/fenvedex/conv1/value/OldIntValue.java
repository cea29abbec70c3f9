/*
 * Holds an int beside a separate null flag and is the base for byte, short and char values. These
 * keep the same int field but box it to their own type in get, and they use their own width when
 * reading from a buffer or upgrading into one. set accepts any Number or a Character, while
 * increase and decrease change the held int in place.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

public class OldIntValue extends OldValue
{
    int m_value;
    boolean m_isNull;

    //================ Public Basic Methods ====================================
    
    public int getTypeCode() { return INT_CODE; } 
    
    //================ Public Field Methods ====================================
    
    public void set(Object value) 
    { 
        if (value == null) { m_isNull = true; }
        else 
        {
            // intValue truncates, so a Double 3.9 stores 3 and a Long 4294967301 (2^32+5) stores
            // 5. A Character stores its code, and anything else throws ClassCastException carrying
            // the value's text.
            if      (value instanceof Number) { set(((Number) value).intValue()); }
            else if (value instanceof Character) { set(((Character) value).charValue()); }
            else { throw new ClassCastException(String.valueOf(value)); }
            // Cleared here after delegating, because set(int) leaves the null flag as it is.
            m_isNull = false;
        }
    }
    
    public void set(int value) { m_value = value;  }

    public Object get() { return m_isNull ? null : m_value; }

    public boolean isNull() { return m_isNull; }
    
    /**
     * Wraps on overflow, so Integer.MAX_VALUE + 1 becomes Integer.MIN_VALUE; the null flag is not
     * touched.
     */
    public final int increase() { return ++m_value; }
    public final int decrease() { return --m_value; }

    public int intValue()       { assertNotNull(); return m_value; }
    public long longValue()     { assertNotNull(); return (long) m_value; }
    public float floatValue()   { assertNotNull(); return (float) m_value; }
    public double doubleValue() { assertNotNull(); return (double) m_value; }

    //================ Buffer Methods ==========================================

    public void upgrade(OldValue oldValue, OldBuffer buffer) { buffer.writeCompressedInt(oldValue.intValue()); }

    public void readFromBuffer(OldBuffer buffer)
    { 
        m_value = buffer.readCompressedInt();
        m_isNull = false;
    }
    
    //==========================================================================

    final static class ByteValue extends OldIntValue
    {
        public int getTypeCode() { return BYTE_CODE; }

        /**
         * The narrowing cast keeps the low eight bits, so a held 300 boxes as (byte) 44.
         */
        public Object get() { return m_isNull ? null : Byte.valueOf((byte) m_value); }
        
        public void upgrade(OldValue oldValue, OldBuffer buffer) { buffer.writeByte((byte) oldValue.intValue()); }
        
        public void readFromBuffer(OldBuffer buffer)
        { 
            m_value = buffer.readByte();
            m_isNull = false;
        }
    }
    
    //==========================================================================
    
    final static class ShortValue extends OldIntValue
    {
        public int getTypeCode() { return SHORT_CODE; }

        /**
         * Keeps the low sixteen bits, so a held 70000 boxes as 4464.
         */
        public Object get() { return m_isNull ? null : Short.valueOf((short) m_value); }
        
        public void upgrade(OldValue oldValue, OldBuffer buffer) { buffer.writeShort((short) oldValue.intValue()); }
        
        public void readFromBuffer(OldBuffer buffer)
        { 
            m_value = buffer.readShort();
            m_isNull = false;
        }
    }
    
    //==========================================================================
    
    final static class CharValue extends OldIntValue
    {
        public int getTypeCode() { return CHAR_CODE; }
        
        public Object get() { return m_isNull ? null : Character.valueOf((char) m_value); }
        
        public void upgrade(OldValue oldValue, OldBuffer buffer) { buffer.writeChar((char) oldValue.intValue()); }
        
        public void readFromBuffer(OldBuffer buffer)
        { 
            m_value = buffer.readChar();
            m_isNull = false;
        }
    }
}
