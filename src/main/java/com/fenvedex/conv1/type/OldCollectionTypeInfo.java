package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.o.TYW;

public final class OldCollectionTypeInfo extends OldMutableTypeInfo
	{
	//

	public OldCollectionTypeInfo( OldTypeManager typeServer, String className, int typeId )
		{
		super( typeServer, className, typeId );
		}

	//

	public void skipElement( OldBuffer image )
		{
		int length = image.readCompressedUInt();
		// A TreeSet stores an extra byte array before the elements. It must be skipped here exactly
		// as convertObject skips it, or every later element is misread.
		if ( m_typeId == TREE_SET_VER_ID )
			image.skipByteArray();
		while ( --length >= 0 )
			m_typeManager.skipElement( image );
		}

	//

	public void convertObject( 
		OldBuffer image, 
		boolean isKey, 
		ConvertManager converter, 
		TYW imageWriter )
		{
		//

		int length = image.readCompressedUInt();
		// The byte array is dropped, not converted.
		if ( m_typeId == TREE_SET_VER_ID )
			image.skipByteArray();

		//

		// -- Write an empty collection?
		if ( length == 0 && tryWritingEmpty( converter, imageWriter ) )
			return;

		//

		int pos0 = imageWriter.c();
		// An empty collection also reaches here when tryWritingEmpty returns false. The start
		// position is kept for the final S call after all elements.
		imageWriter.u( 0 );
		imageWriter.P( converter.getNewType( getClassName()).getId());
		imageWriter.J( length );

		//

		while ( --length >= 0 )
			converter.convertElement( image, false, imageWriter );

		//

		imageWriter.S( pos0 );
		}
	}
