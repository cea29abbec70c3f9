/*
 * Decodes one field entry of an old-format type description and turns it into an MDF field for the
 * converted schema. readFromBuffer consumes the entry in a fixed order, and setMiscFlags runs
 * after the type name is read because it resolves the primitive code from that name.
 * OldUserTypeInfo builds one instance per declared field and later sets m_newFieldIndex while
 * converting its type.
 */
package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.common.OldUtils;
import com.fenvedex.o.CTR;
import com.fenvedex.o.MDF;
import com.fenvedex.o.MTH;
import com.fenvedex.o.MTR;
import com.fenvedex.o.STR;
import com.fenvedex.o.TRF;
import com.fenvedex.o.UTR;
import com.fenvedex.o.VUT;

import java.util.Collection;
import java.util.Map;

//
// User Field Info
//
public final class OldUserFieldInfo
{
	/**
	 * Position in the owning type's full field array, with inherited fields first; convertObject
	 * stores this field's converted value at that slot.
	 */
	int m_fieldIndex;
	int m_newFieldIndex;
	String m_name;
	String m_typeName;
	int m_primitiveCode;
	byte m_flags;
	boolean m_isNullForbidden;
	Boolean m_embedded;
	Boolean m_elementEmbedded;
	Boolean m_keyEmbedded;
	
	OldUserFieldInfo( int index, OldBuffer memory, OldUserTypeInfo userTypeInfo )
	{
		m_fieldIndex = index;
		readFromBuffer(memory);
	}
	
	public int getFieldIndex()
	{
		return m_fieldIndex;
	}
	
	public void setNewFieldIndex( int index )
	{
		m_newFieldIndex = index;
	}
	
	public int getNewFieldIndex()
	{
		return m_newFieldIndex;
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public String getTypeName()
	{
		return m_typeName;
	}
	
	public int getPrimitiveCode()
	{
		return m_primitiveCode;
	}
	
	public boolean isPersistent()
	{
		// The byte is compared as a whole value: only exactly 4 is transient, and 5 is both
		// persistent and in the default fetch group.
		return m_flags != 4;	// 4 -> Transient
	}
	
	public boolean isPrimitiveOrString()
	{
		return m_primitiveCode != 0 || "java.lang.String".equals(m_typeName);
	}
	
	public boolean isInDefaultFetchGroup()
	{
		return m_flags == 5;	// 5 -> DFG
	}
	
	//
	// Privates
	//
	void readFromBuffer( OldBuffer memory )
	{
		m_name = memory.readString();
		m_typeName = memory.readString();
		memory.readString();	// unused
		memory.readString();	// unused
		
		m_flags = memory.readByte();
		setMiscFlags(memory.readInt());
		memory.skip(4);	// skip workers info
	}
	
	void setMiscFlags( int flags )
	{
		// Without this bit the code stays 0, so the field is handled as an object or, if its type
		// name matches, as a String.
		if( (flags & 0x0100) != 0 ) // HAS_PRIMITIVE_TYPES
		{
			m_primitiveCode = OldUtils.forName(m_typeName, false);
		}
		
		// Example: flags 0x0C00 give null, 0x0800 gives TRUE and 0 gives FALSE; the element and
		// key values follow the same pattern with higher bits.
		m_embedded =
			(flags & 0x0400) != 0  // HAS_EMBEDDED
			?	null
			:	((flags & 0x0800) != 0)  // IS_EMBEDDED
					?	Boolean.TRUE
					:	Boolean.FALSE;
		
		m_elementEmbedded =
			(flags & 0x1000) != 0  // HAS_ELEMENT_EMBEDDED
			?	null
			:	((flags & 0x2000) != 0)  // IS_ELEMENT_EMBEDDED
					?	Boolean.TRUE
					:	Boolean.FALSE;
		
		m_keyEmbedded =
			(flags & 0x04000) != 0  // HAS_KEY_EMBEDDED
			?	null
			:	((flags & 0x08000) != 0)  // IS_KEY_EMBEDDED
					?	Boolean.TRUE
					:	Boolean.FALSE;
		
		m_isNullForbidden = (flags & 1) != 0;	// IS_NULL_FORBIDDEN
	}
	
	public MDF convert( ConvertManager convertManager )
	{
		// Persistence
		int persistence = isPersistent() ? 3 : 5;
		
		// Flags
		int flags = 0;
		if( isInDefaultFetchGroup() )
			flags |= 0x10;
		if( m_embedded != null )
		{
			flags |= 0x100;
		}
		else
		{
			if( m_elementEmbedded != null )
				flags |= 0x100;
			if( m_keyEmbedded!= null )
				flags |= 0x200;
		}
		if( m_isNullForbidden )
			flags |= 4;
		
		// Type
		TRF type;
		// The first matching rule wins: array names starting with '[' map to Object, then
		// primitive codes, then loadable java.* classes, and any other name becomes a user-type
		// reference by name. Example: java.util.ArrayList takes the Collection branch, while
		// java.util.Date falls back to Object.
		if( m_typeName.startsWith("[") )
			type = TRF.b(Object.class);
		else if( m_primitiveCode != 0 )
		{
			Class<?> primitiveClass = OldUtils.getPrimitiveClass(m_primitiveCode);
			type = new STR(primitiveClass, VUT.d(primitiveClass));
		}
		else if( m_typeName.startsWith("java.") )
		{
			try
			{
				Class<?> cls = Class.forName(m_typeName);
				if( Collection.class.isAssignableFrom(cls) )
				{
					int collectionType = MTH.c(cls);
					type = new CTR(collectionType, null);
				}
				else if( Map.class.isAssignableFrom(cls) )
				{
					int mapType = MTH.c(cls);
					type = new MTR(mapType, null, null);
				}
				else if( m_typeName.startsWith("java.lang.") )
				{
					type = TRF.b(cls);
				}
				else
				{
					type = TRF.b(Object.class);
				}
			}
			catch( ClassNotFoundException e )
			{
				type = TRF.b(Object.class);
			}
		}
		else
		{
			type = new UTR(m_typeName);
		}

		return new MDF(getName(), type, persistence, flags, null, null);
	}
}
