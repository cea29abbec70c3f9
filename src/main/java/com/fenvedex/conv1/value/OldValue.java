/*
 * Base of the value holders. The factory maps a type code to a subclass, and newInstance copies a
 * prototype by shallow clone. The defaults here do nothing or throw, so each subclass overrides
 * only what its type supports. search walks a run of sorted keys using compare, and the static
 * helpers handle a varint whose first byte holds six magnitude bits, a sign bit and a continuation
 * bit.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.common.OldTypeCodes;
import com.fenvedex.conv1.type.OldTypeInfo;
import com.fenvedex.conv1.type.OldUserTypeInfo;

import java.math.BigDecimal;
import java.math.BigInteger;

public class OldValue implements Cloneable, OldTypeCodes
{
    //================ Construction Methods ====================================
    
    public static OldValue constructValue(OldTypeInfo type)
    {
        // The cast below requires that user types and the Object class carry a type code that
        // builds an OldObjectValue.
        OldValue value = constructValue(type.getTypeCode());
        
        // Update m_mayBePC flag
        if (type instanceof OldUserTypeInfo  || Object.class == type.getTypeClass()) 
        { 
            ((OldObjectValue) value).m_mayBePC = true; 
        }
        
        return value;
    }
    
    public static OldValue constructValue(int typeCode)
    {
        switch (typeCode)
        {
            case BYTE_CODE: return new OldIntValue.ByteValue();
            case SHORT_CODE: return new OldIntValue.ShortValue();
            case INT_CODE: return new OldIntValue();
            case LONG_CODE: return new OldLongValue();
            case FLOAT_CODE: return new OldFloatValue();
            case DOUBLE_CODE: return new OldDoubleValue();
            case BIG_INTEGER_CODE: return new OldBigIntegerValue();
            case BIG_DECIMAL_CODE: return new OldBigDecimalValue();
            case STRING_CODE: return new OldStringValue();
            case DATE_CODE: return new OldDateValue();
            case IDENTITY_CODE: return new OldObjRefValue();
            case OBJECT_CODE: case NULL_LITERAL_CODE: return new OldObjectValue();
            case BOOLEAN_CODE: return new OldBooleanValue();
            case CHAR_CODE: return new OldIntValue.CharValue();
            case DUMMY_CODE: return new OldValue();
            default: throw new RuntimeException("Internal Exception");
        }
    }
    
    public final OldValue newInstance()
    {
        // Fields are copied shallowly, so arrays and buffers are shared with the source. OldValue
        // implements Cloneable, so the catch is never reached.
        try { return (OldValue) clone(); }
        catch (CloneNotSupportedException exc) { throw new RuntimeException("Internal Exception"); }
    }
    
    //================ Public Basic Methods ====================================
    
    public int getTypeCode() { return DUMMY_CODE; } 
                
    //================ Public Value Methods ====================================
    
    public void set(Object value) { }

    public Object get() { return null; }
    
    public boolean isNull() { return false; }
    
    /**
     * Relies on the subclass isNull; the base reports non-null and so never throws here.
     */
    void assertNotNull() { if (isNull()) { throw new NullPointerException(); } }

    public int intValue()       { throw new RuntimeException("Internal Exception"); }
    public long longValue()     { throw new RuntimeException("Internal Exception"); }
    public float floatValue()   { throw new RuntimeException("Internal Exception"); }
    public double doubleValue() { throw new RuntimeException("Internal Exception"); }

    public BigInteger bigIntegerValue()
    {
        return new BigInteger(Long.toString(longValue()));
    }
    
    public BigDecimal bigDecimalValue()
    {
        // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
        // 0.1000000000000000055511151231257827021181583404541015625.
        return new BigDecimal(doubleValue());
    }
            
    //================ Index Key Methods =======================================

    public void writeIndexKey(OldBuffer buffer) { }
    public void readIndexKey(OldBuffer buffer) { }
    public void skipIndexKey(OldBuffer buffer) { buffer.skip(getSize()); }
        
    public int getSize() { return 0; }
    
    //================ Compare Methods =========================================

    public int compare(OldBuffer buffer) { return 0; }
    
    public final int search(OldBuffer buffer, int endPos)
    {
        int pos;
        
        // Search key in data...
        while ((pos = buffer.getPos()) < endPos) { int result;
            
            if ((result = compare(buffer)) <= 0)
            {
                // Returns the position of an equal key, or the complement of the first larger
                // key's position. With keys at 10, 14 and 20 and a value between the last two,
                // compare is positive twice and then negative, giving ~20 = -21.
                return (result == 0) ? pos : ~pos;
            }
        }
        
        return ~pos;
    }
    
    //================ Buffer Methods ==========================================

    static void writeGenericNumber(OldBuffer buffer, long number)
    {
        // A negative number is stored as its magnitude with bit 0x40 set, so -5 becomes the single
        // byte 0x45.
        if (number < 0) { writeGenericNumber(buffer, -number, 64); }
        else { writeGenericNumber(buffer, number, 0); }
    }

    static void writeGenericNumber(OldBuffer buffer, long number, int negative)
    {
        int val;
                
        // Only 0 to 63 fit in one byte. For 100, val is 36, so the byte 0x80 + 36 is written and
        // encodeU7 gets 100 >>> 6 = 1.
        if ((val = ((int) number) & 0x3F) == number)
        {
            buffer.writeByte(negative + val); return;
        }

        buffer.writeByte(0x80 + negative + val);
        buffer.encodeU7(number >>> 6);
    }

    static long readGenericNumber(OldBuffer buffer)
    {
        byte first = buffer.readByte();
        long result = first & 0x3F;
        
        if (first < 0)
        {
            // The top bit of the first byte says more bytes follow; decodeU7 is given the six bits
            // already read and a shift of 6.
            result = buffer.decodeU7(result, 6);
        }
        
        return ((first & 0x40) != 0) ? -result : result;
    }
    
    static void skipGenericNumber(OldBuffer buffer)
    {
        // Reads until a byte with its top bit clear.
        while (buffer.readByte() < 0) { }
    }
    
    static int getSizeOfGenericNumber(long number)
    {
        // Long.MIN_VALUE becomes Long.MAX_VALUE because negating it overflows. For 100, 100 >> 6
        // is 1, so the loop counts one more byte and returns 2.
        if ((number = (number < 0 ? (number == Long.MIN_VALUE ? Long.MAX_VALUE : -number) : number) >> 6) == 0) { return 1; }        
        
        // Long numbers are never more than 10 bytes 
        int size = 1; do { size++; } while ((number >>= 7) != 0); return size;
    }

    //================ Buffer Methods ==========================================

    public void upgrade(OldValue oldValue, OldBuffer buffer) { throw new RuntimeException("Internal Exception"); }
    
    public void readFromBuffer(OldBuffer buffer) { throw new RuntimeException("Internal Exception"); }

    //================ Object Methods ==========================================
    
    public String toString() { return String.valueOf(get()); }
}
