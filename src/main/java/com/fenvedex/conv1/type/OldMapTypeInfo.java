/*
 * Skips or converts stored maps. The image holds the entry count, then an extra byte array for a
 * TreeMap, then keys and values alternating. Conversion writes the header with the new type ID and
 * count, converts each key and then its value in order, and closes the map at the saved start
 * position.
 */
package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.o.TYW;

public final class OldMapTypeInfo extends OldMutableTypeInfo
	{
	//

	public OldMapTypeInfo( OldTypeManager typeServer, String typeName, int typeId )
		{
		super( typeServer, typeName, typeId );
		}

	//

	public void skipElement( OldBuffer image )
		{
		int length = image.readCompressedUInt();
		// A TreeMap carries an extra byte array before the entries, which is skipped, not converted.
		if ( m_typeId == TREE_MAP_VER_ID )
			image.skipByteArray();
		// Each entry is a key plus a value, so 3 entries mean 6 elements to skip.
		length <<= 1;
		while ( --length >= 0 )
			m_typeManager.skipElement( image );
		}

	//

	public void convertObject( OldBuffer image, 
		boolean isKey, 
		ConvertManager converter, 
		TYW imageWriter )
		{
		int length = image.readCompressedUInt();
		if ( m_typeId == TREE_MAP_VER_ID )
			image.skipByteArray();

		//

		// -- Write an empty collection?
		if ( length == 0 && tryWritingEmpty( converter, imageWriter ) )
			return;

		//

		int pos0 = imageWriter.c();
		imageWriter.u( 0 );
		imageWriter.P( converter.getNewType( getClassName()).getId());
		imageWriter.J( length );

		//

		while ( --length >= 0 )
			{
			converter.convertElement( image, false, imageWriter );
			converter.convertElement( image, false, imageWriter );
			}

		//

		imageWriter.S( pos0 );
		}

	}
