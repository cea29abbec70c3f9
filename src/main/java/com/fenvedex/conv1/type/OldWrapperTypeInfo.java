/*
 * Handles stored values of boxed primitive types: the wrapper class comes from the primitive code
 * given at construction, and that same code drives skipping, assignability and conversion.
 */
package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.common.OldUtils;
import com.fenvedex.o.TYW;

//
// Wrapper Type Info
//
public class OldWrapperTypeInfo extends OldTypeInfo
{
	public OldWrapperTypeInfo( OldTypeManager typeManager, int primitiveCode, int typeId )
	{	
		super(typeManager, OldUtils.getWrapperClass(primitiveCode), typeId);
		m_primitiveCode = primitiveCode;
	}

	//
	// OldOverrides
	//
	@Override public int getTypeCode()
	{
		return m_primitiveCode;
	}

	@Override public void skipElement( OldBuffer memory )
	{
		OldTypeInfo.skipPrimitive(m_primitiveCode, memory);
	}

	@Override public boolean isAssignableFrom( OldTypeInfo elementTypeInfo )
	{
		// Also accepts a type whose id is exactly 8 below this one's; e.g. a type with id 40
		// accepts one with id 32.
		return super.isAssignableFrom(elementTypeInfo)
			||	(getTypeId() - elementTypeInfo.getTypeId() == 8);
	}
	
	@Override public void convertObject( OldBuffer memory, boolean isEmbedded, ConvertManager convertManager, TYW buffer )
	{
		// Each case reads the old encoding and writes the matching value; int and long use
		// compressed reads, and any other code, including zero, is rejected.
		switch( m_primitiveCode )
		{
			case BYTE_CODE:
				buffer.writeSByteValue(memory.readByte());
				break;
			case CHAR_CODE:
				buffer.writeCharValue(memory.readChar());
				break;
			case SHORT_CODE:
				buffer.writeSInt16Value(memory.readShort());
				break;
			case INT_CODE:
				buffer.writeSInt32Value(memory.readCompressedInt());
				break;
			case LONG_CODE:
				buffer.writeSInt64Value(memory.readCompressedLong());
				break;
			case FLOAT_CODE:
				buffer.writeFloatValue(memory.readFloat());
				break;
			case DOUBLE_CODE:
				buffer.writeDoubleValue(memory.readDouble());
				break;
			case BOOLEAN_CODE:
				buffer.writeBooleanValue(memory.readBoolean());
				break;
			default:
				throw new RuntimeException("Internal Exception"); //$NON-NLS-1$
		}
	}
}
