/*
 * Reads an array of one primitive kind from the old buffer, either passing it to the writer as a
 * matching Java primitive array or skipping past it. A compressed unsigned count comes first. Each
 * element is then read with the same width rules that skipPrimitive uses, so skipElement and
 * convertObject consume the same bytes.
 */
package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.o.TYW;
import com.fenvedex.o.UTY;

public final class OldPrmArrayTypeInfo extends OldArrayTypeInfo {

    public OldPrmArrayTypeInfo(OldTypeManager typeManager, String className, int primitiveCode,
                            OldTypeInfo componentType) {
        super(typeManager, className, componentType);
        m_primitiveCode = primitiveCode;
    }

    public void skipElement(OldBuffer content) {
        // The post-decrement loop runs exactly count times, so a count of 0 reads nothing beyond
        // the length.
        int count = content.readCompressedUInt();
        while(count-- > 0) skipPrimitive(m_primitiveCode, content);
    }


    public void convertObject(OldBuffer content, boolean skipKnownTypes,
                             ConvertManager convManager, TYW writer) {

	    int count = content.readCompressedUInt();
        // tryWritingEmpty always returns false in OldTypeInfo, so an empty array still falls
        // through and is written as a zero-length array.
        if (count == 0 && tryWritingEmpty(convManager, writer)) return;
	    
	    // The metadata comes from the converter's new type manager and goes with each writeElement
	    // call below.
	    UTY metadata = convManager.getNewTypeManager().t();

	    switch(m_primitiveCode) {
	        
        case BOOLEAN_CODE:
            boolean[] booleanArr = new boolean[count];
            for (int j = 0; j < count; j++) 
			    booleanArr[j] = content.readBoolean();
            writer.writeElement(metadata, booleanArr);
            break;
	    case BYTE_CODE:
            byte[] byteArr = new byte[count]; 
            for (int j = 0; j < count; j++)
                byteArr[j] = content.readByte();
            writer.writeElement(metadata, byteArr);
            break;
	    case SHORT_CODE:
            short[] shortArr = new short[count];
            for (int j = 0; j < count; j++)
                shortArr[j] = content.readShort();
            writer.writeElement(metadata, shortArr); 
            break;
	    case CHAR_CODE:
            char[] charArr = new char[count];
            for (int j = 0; j < count; j++)
                charArr[j] = content.readChar();
            writer.writeElement(metadata, charArr); 
            break;
	    case INT_CODE:
            int[] intArr = new int[count];
            // Ints and longs use the compressed readers, matching skipCompressedInt and
            // skipCompressedLong in skipPrimitive, while the other kinds are fixed width.
            for (int j = 0; j < count; j++)
                intArr[j] = content.readCompressedInt();
            writer.writeElement(metadata, intArr); 
            break;
	    case FLOAT_CODE:
            float[] floatArr = new float[count];
            for (int j = 0; j < count; j++)
                floatArr[j] = content.readFloat();
            writer.writeElement(metadata, floatArr); 
            break;
	    case LONG_CODE:
            long[] longArr = new long[count];
            for(int j = 0; j < count; j++)
                longArr[j] = content.readCompressedLong();
            writer.writeElement(metadata, longArr); 
            break;
	    case DOUBLE_CODE:
            double[] doubleArr = new double[count];
            for (int j = 0; j < count; j++)
                doubleArr[j] = content.readDouble();
            writer.writeElement(metadata, doubleArr);
            break;
        // This is reached only for a code outside the eight primitives, after the count has
        // already been read from the buffer.
        default: throw new RuntimeException("Internal Exception");
	    }
            
    }


}
