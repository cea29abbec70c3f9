/*
 * Skips or converts stored object arrays. Conversion reads the length, then rebuilds the Java
 * class of the array type from its class name, counting leading '[' as dimensions. Class names are
 * resolved through the new type manager and one-letter primitive codes locally. It then writes
 * that type's new ID and the length and converts each element in order; an empty array may instead
 * take the short form from tryWritingEmpty.
 */
package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.o.InternalException;
import com.fenvedex.o.STH;
import com.fenvedex.o.TYM;
import com.fenvedex.o.TYW;

import java.lang.reflect.Array;

public final class OldObjArrayTypeInfo extends OldArrayTypeInfo
	{

	//

	public OldObjArrayTypeInfo( OldTypeManager typeServer, String typeName, OldTypeInfo componentTypeInfo )
		{
		super( typeServer, typeName, componentTypeInfo );
		}

	//

	//

	public void skipElement( OldBuffer image )
		{
		int length = image.readCompressedUInt();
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
		// -- Read length
		int length = image.readCompressedUInt();

		// -- Write an empty array?
		if ( length == 0 && tryWritingEmpty( converter, imageWriter ) )
			return;

		// -- Write array beginning
		int pos0 = imageWriter.c();
		imageWriter.u( 0 );

		//

		TYM newTypeManager = converter.getNewTypeManager();

		//

		// -- Determine array type
		String javaType = getClassName();
		// One dimension is counted for each pass made while the name starts with '[', and the loop
		// below adds back one array level per count.
		int arrayDim = 0;
		while ( javaType.startsWith( "[" ))
			{
			javaType = STH.w( javaType, 1 );
			arrayDim++;
			}
		Class arrayType;
		// After the dimension loop, a name starting with 'L' is treated as a class reference, and
		// any other name as a one-letter primitive code.
		if ( javaType.startsWith( "L" ))
			// -- Class
			arrayType = newTypeManager.L( STH.K( javaType, 1, javaType.length()-1 ));
		else
			// -- Primitive type
			arrayType = getPrimitiveType( javaType.charAt(0));

		//

		while ( --arrayDim >= 0 )
			// -- Create N-1 dimensional array class
			arrayType = Array.newInstance( arrayType, 0 ).getClass();

		// arrayType now has one array level per counted '[', each made from the class of a
		// zero-length array of the previous type.
		imageWriter.P( newTypeManager.R( arrayType ).getId());
		imageWriter.J( length );

		//

		while ( --length >= 0 )
			converter.convertElement( image, false, imageWriter );

		//

		imageWriter.S( pos0 );
		}


	// ***********************************************************************
	//					Primitive type support
	// ***********************************************************************


	Class getPrimitiveType( char javaType )
		{
		// Maps JVM type letters to primitive classes; any other letter, such as 'V', throws.
		switch ( javaType )
			{
			case 'Z': return Boolean.TYPE;
			case 'B': return Byte.TYPE;
			case 'C': return Character.TYPE;
			case 'S': return Short.TYPE;
			case 'I': return Integer.TYPE;
			case 'F': return Float.TYPE;
			case 'J': return Long.TYPE;
			case 'D': return Double.TYPE;
			}
		throw new InternalException();
		}
	}
