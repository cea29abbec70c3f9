package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.o.TYW;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class OldMathTypeInfo extends OldTypeInfo
	{

	//

	public OldMathTypeInfo( OldTypeManager typeServer, String typeName, int typeId )
		{
		super( typeServer, typeName, typeId );
		}

	//

	public int getTypeCode()
		{
		// BIG_INTEGER_VER_ID is BigInteger; any other ID this class holds is treated as BigDecimal.
		return (m_typeId == BIG_INTEGER_VER_ID) ? BIG_INTEGER_CODE : BIG_DECIMAL_CODE;
		}

	//

	public void skipElement( OldBuffer image )
		{
		image.skipByteArray();
		// Only BigDecimal has a scale after the unscaled bytes.
		if ( m_typeId == BIG_DECIMAL_VER_ID )
			image.skipCompressedInt();
		}

	//

	public void convertObject( OldBuffer image,
		boolean isKey,
		ConvertManager converter,
		TYW imageWriter )
		{
		// The unscaled value is big-endian two's-complement bytes; a BigDecimal adds its scale, so
		// 12345 with scale 2 is 123.45.
		BigInteger bigNumber = new BigInteger( image.readByteArray());
		if ( m_typeId == BIG_INTEGER_VER_ID )
			imageWriter.writeBigIntValue( bigNumber );
		else
			imageWriter.writeDecimalValue(
				new BigDecimal( bigNumber, image.readCompressedInt()));
		}

	}
