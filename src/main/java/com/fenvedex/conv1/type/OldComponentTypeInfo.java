package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.o.TYW;

public class OldComponentTypeInfo extends OldTypeInfo
	{

	//

	public OldComponentTypeInfo( OldTypeManager typeServer, String className, int typeId )
		{
		super( typeServer, className, typeId );
		}

	//

	public OldComponentTypeInfo( OldTypeManager typeServer, Class clazz, int typeId )
		{
		super( typeServer, clazz, typeId );
		}


	//

	/**
 	  * Skips a value from the database image buffer.
	  */
	public void skipElement( OldBuffer image )
		{
		// Both image methods fail on every call; a subclass whose values occur in images must
		// override them.
		throw new RuntimeException( "Internal Exception" );
		}


	/**
  	  * Converts the value of the specified database image buffer.
	  * Called when a nested object has to be converted.
	  */
	public void convertObject( 
		OldBuffer image, 
		boolean isKey, 
		ConvertManager converter, 
		TYW imageWriter )
		{
		throw new RuntimeException( "Internal Exception" );
		}



	}
