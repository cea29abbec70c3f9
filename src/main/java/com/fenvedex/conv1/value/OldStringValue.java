/*
 * Holds a nullable String and compares it against keys stored in a buffer, caching its storage
 * size and a char copy between calls. set resets both caches to -1, while readFromBuffer records
 * the bytes it consumed as the size. compare fills the char array on first use, then compares unit
 * by unit against the stored key, which is kept either as one byte per char or as UTF.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

public final class OldStringValue extends OldValue
{
    String m_value;
    int m_size;
    /**
     * Reused across comparisons and replaced only when a string is longer than it.
     */
    char[] m_valueAsArray = new char[256];
    int m_valueLength;

    //================ Public Basic Methods ====================================
    
    public int getTypeCode() { return STRING_CODE; } 

    //================ Public Value Methods ====================================
    
    public void set(Object value) 
    { 
        m_value = (String) value; 
        m_size = -1;
        m_valueLength = -1;
    }

    public Object get() { return m_value; }

    public boolean isNull() { return m_value == null; }
    
    //================ Index Key Methods =======================================

    public void writeIndexKey(OldBuffer buffer) { buffer.writeString(m_value); }
    
    public void readIndexKey(OldBuffer buffer)
    {
        readFromBuffer(buffer);
    }
    
    public void skipIndexKey(OldBuffer buffer)
    {
        buffer.skipString(); 
    }
    
    public int getSize()
    {
        if (m_size < 0) { m_size = OldBuffer.getStorageSizeOfString(m_value); }
        return m_size;
    }

    //================ Compare Methods =========================================

    public int compare(OldBuffer buffer)
    {
        // The code is 0 for null and 1 for the empty string. Otherwise the low bit picks the form
        // and code >> 1 is the length, so 10 means five one-byte chars inline and 7 means a
        // three-char UTF string.
        int code  = buffer.readCompressedUInt();
        
        // Handle null cases
        if (m_value == null)
        { 
            // Null sorts before every non-null key.
            return (code == 0) ? 0 : -1; 
        }
        else if (code == 0) { return 1; }
        else if (code == 1) { return (m_value.length() == 0) ? 0 : 1; }
        
        if (m_valueLength < 0) { prepareCharArray(); }
        char[] array = m_valueAsArray;
        int len = m_valueLength;

        int result;
        
        if ((code & 1) == 0)
        {
            code >>= 1;
            int pos = buffer.getPos();
            result =  compare(array, len, buffer.getData(), pos, code);
            // The inline bytes are not consumed by the comparison, so the position is moved past
            // them for the next key.
            buffer.setPos(pos + code);
        }
        else
        {
            char[] array2 = buffer.readUTF(code >> 1);
            result = compare(array, len, array2, array2.length);
        }

        return result;
    }
    
    static int compare(char[] array1, int len1, char[] array2, int len2)
    {
        int max = len1 < len2 ? len1 : len2;
        for (int i = 0; i < max; i++) 
        {
            // Unsigned units are subtracted, so 'a' against 'b' gives -1, and "ab" against "abc"
            // falls through to 2 - 3 = -1.
            int diff = (((int) array1[i]) & 0xFFFF) - (((int) array2[i]) & 0xFFFF); 
            if (diff != 0) { return diff; }
        }
        return len1 - len2;
    }

    static int compare(char[] array, int len, byte[] array2, int pos2, int len2)
    {
        int max = len < len2 ? len : len2;
        for (int i = 0; i < max; i++) 
        {
            int diff = (((int) array[i]) & 0xFFFF) - (((int) array2[pos2 + i]) & 0xFF); 
            if (diff != 0) { return diff; }
        }
        return len - len2;
    }

    void prepareCharArray()
    {
        if (m_value != null)
        {
            int len = m_valueLength = m_value.length();
            if (len > m_valueAsArray.length) { m_valueAsArray = new char[len]; }
            
            // Copy the string's chars into the array
            m_value.getChars(0, len, m_valueAsArray, 0);
        }
    }
    
    //================ Buffer Methods ==========================================

    public void readFromBuffer(OldBuffer buffer)
    { 
        int pos = buffer.getPos();
        
        m_value = buffer.readString();
        m_size = buffer.getPos() - pos;
        m_valueLength = -1;
    }
}
