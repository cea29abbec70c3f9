package com.fenvedex.conv1.type;

import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.common.OldIntToObjMap;
import com.fenvedex.conv1.common.OldTypeCodes;
import com.fenvedex.conv1.store.OldMainStoreMgr;

//
// Type Manager
//
public final class OldTypeManager implements OldTypeIds, OldTypeCodes
{
	OldMainStoreMgr m_storeMgr;
	ClassLoader m_loader;
	/**
	 * Type infos by type-id-and-dimension (id << 4 | array dimension).
	 */
	OldIntToObjMap m_typeInfos = new OldIntToObjMap(256, 0.5F);

	/**
	 * The system types are created at once; class versions are read from the
	 * store on first use.
	 */
	public OldTypeManager( OldMainStoreMgr storeMgr, ClassLoader loader )
	{
		m_storeMgr = storeMgr;
		m_loader = loader;
		
		// Wrappers from BOOLEAN_VER_ID on, their primitives PRIMITIVE_WRAPPER_DELTA above them
		int[] primitiveCodes = { BOOLEAN_CODE, BYTE_CODE, CHAR_CODE, SHORT_CODE,
			INT_CODE, LONG_CODE, FLOAT_CODE, DOUBLE_CODE };
		for( int i = 0; i < primitiveCodes.length; i++ )
		{
			keepTypeInCache(new OldWrapperTypeInfo(this, primitiveCodes[i], BOOLEAN_VER_ID + i));
			keepTypeInCache(new OldPrimitiveTypeInfo(this, primitiveCodes[i],
				BOOLEAN_VER_ID + i + PRIMITIVE_WRAPPER_DELTA));
		}
		keepTypeInCache(new OldStringTypeInfo(this, ASCII_STRING_VER_ID));
		keepTypeInCache(new OldStringTypeInfo(this, UTF_STRING_VER_ID));
		keepTypeInCache(new OldLocaleTypeInfo(this));
		
		String[] dateNames = { "java.util.Date", "java.sql.Date", "java.sql.Time", "java.sql.Timestamp" };
		for( int i = 0; i < dateNames.length; i++ )
		{
			keepTypeInCache(new OldDateTypeInfo(this, dateNames[i], UTIL_DATE_VER_ID + i));
		}
		keepTypeInCache(new OldMathTypeInfo(this, "java.math.BigInteger", BIG_INTEGER_VER_ID));
		keepTypeInCache(new OldMathTypeInfo(this, "java.math.BigDecimal", BIG_DECIMAL_VER_ID));
		
		// Vector to LinkedHashSet; ids HASHTABLE_VER_ID to IDENTITY_HASH_MAP_VER_ID are maps
		String[] containerNames = { "java.util.Vector", "java.util.ArrayList", "java.util.LinkedList",
			"java.util.HashSet", "java.util.TreeSet", "java.util.Hashtable", "java.util.HashMap",
			"java.util.TreeMap", "java.util.IdentityHashMap", "java.util.LinkedHashSet" };
		for( int i = 0; i < containerNames.length; i++ )
		{
			int typeId = VECTOR_VER_ID + i;
			if( typeId >= HASHTABLE_VER_ID && typeId <= IDENTITY_HASH_MAP_VER_ID )
				keepTypeInCache(new OldMapTypeInfo(this, containerNames[i], typeId));
			else
				keepTypeInCache(new OldCollectionTypeInfo(this, containerNames[i], typeId));
		}
		keepTypeInCache(new OldComponentTypeInfo(this, Object.class, COMPONENT_VER_ID));
	}

	/**
	 * Type ids above the system range, in type-id-and-dimension form, are class
	 * versions.
	 */
	public static boolean isUserTypeId( int typeIdAndDim )
	{
		return typeIdAndDim > MAX_SYSTEM_VER_ID_ARR_DIM;
	}

	public void keepTypeInCache( OldTypeInfo typeInfo )
	{
		m_typeInfos.put(typeInfo.getTypeIdAndDim(), typeInfo);
	}

	/**
	 * Throws when mustExist is set and the type cannot be found.
	 */
	public OldTypeInfo getTypeInfo( int typeIdAndDim, boolean mustExist )
	{
		OldTypeInfo typeInfo = getTypeInfo(typeIdAndDim);
		if( typeInfo == null && mustExist )
			throw new RuntimeException("Type #" + (typeIdAndDim >> 4) + " cannot be found."); //$NON-NLS-1$
		return typeInfo;
	}

	/**
	 * Returns null for an id that is neither a system type nor a stored class
	 * version. An array type is the array type of the type with one dimension less.
	 */
	public OldTypeInfo getTypeInfo( int typeIdAndDim )
	{
		OldTypeInfo typeInfo = (OldTypeInfo)m_typeInfos.get(typeIdAndDim);
		if( typeInfo != null )
			return typeInfo;
		
		if( (typeIdAndDim & 0xF) != 0 )
		{
			typeInfo = getTypeInfo(typeIdAndDim - 1);
			return typeInfo == null ? null : typeInfo.getArrayTypeInfo();
		}
		if( !isUserTypeId(typeIdAndDim) )
			return null;
		
		int versionId = typeIdAndDim >> 4;
		byte[] version = m_storeMgr.retrieveClassVersion(versionId);
		if( version == null )
			return null;
		boolean isUpToDate = m_storeMgr.getClassManager().getClassInfo(typeIdAndDim)
			.getLastVersionTypeId() == versionId;
		typeInfo = new OldUserTypeInfo(new OldBuffer(version, 0), this, isUpToDate);
		keepTypeInCache(typeInfo);
		return typeInfo;
	}

	/**
	 * Skips a plain element: 0 is null, a positive first byte starts a typed
	 * reference (type and object id), a negative one an inline value of type ~byte.
	 */
	public void skipElement( OldBuffer memory )
	{
		int header = memory.readByte();
		if( header > 0 )
		{
			memory.readType(header);
			memory.skipCompressedUNum2();
		}
		else if( header < 0 )
		{
			getTypeInfo(memory.readType(~header), true).skipElement(memory);
		}
	}

	/**
	 * Returns null when the class cannot be loaded.
	 */
	@SuppressWarnings("rawtypes")
	public Class findClass( String className )
	{
		try
		{
			return Class.forName(className, false,
				m_loader != null ? m_loader : OldTypeManager.class.getClassLoader());
		}
		catch( ClassNotFoundException e )
		{
			return null;
		}
	}

	@SuppressWarnings("rawtypes")
	public Class loadPersistentClass( String className )
	{
		return findClass(className);
	}
}
