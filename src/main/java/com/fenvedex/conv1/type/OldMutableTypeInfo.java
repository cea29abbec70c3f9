/*
 * Shared base for the date, map and collection type infos; it adds only a constructor.
 */
package com.fenvedex.conv1.type;

public abstract class OldMutableTypeInfo extends OldTypeInfo
	{

	//

	public OldMutableTypeInfo( OldTypeManager typeServer, String className, int typeId )
		{
		super( typeServer, className, typeId );
		}

	}
