/*
 * Reads one stored version of a persistent user class from an old-format buffer, then converts
 * both its schema and its object data. readVersion fills the field list by copying the super
 * type's fields first and appending this version's own, so field indexes run across the whole
 * hierarchy. convertType builds the new TDF and numbers the persistent fields. convertObject
 * rewrites each stored object, first upgrading it through a lazily built OldUpgradeProgram when
 * this version is not current.
 */
package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.o.ALS;
import com.fenvedex.o.IXD;
import com.fenvedex.o.MDF;
import com.fenvedex.o.STH;
import com.fenvedex.o.TDF;
import com.fenvedex.o.TYW;

//
// User Type Info
//
public final class OldUserTypeInfo extends OldTypeInfo
{
	OldUserTypeInfo m_superTypeInfo;
	public int m_oldTypeId;
	boolean m_isUpToDate;
	boolean m_isAbstract;
	boolean m_hasExtent;
	String[] m_indexPaths;
	/**
	 * Inherited fields occupy the first getSuperFieldCount() slots, holding the same objects as
	 * the super type's array; this version's own fields follow.
	 */
	OldUserFieldInfo[] m_fields;
	int[] m_persistentFieldIndexes;
	byte[] m_jumpCodes;
	int[] m_fieldWritingPos;
	OldUpgradeProgram m_upgradeProgram;

	//
	// Privates
	//
	OldUserTypeInfo( OldBuffer memory, OldTypeManager typeManager, boolean isUpToDate )
	{
		super(typeManager, (String)null, 0);
		
		readVersion(memory);
		m_isUpToDate = isUpToDate;
	}
	
	
	//
	// Public Overrides
	//
	public OldUserFieldInfo[] getFields()
	{
		return m_fields;
	}
	
	public int getVerFieldCount()
	{
		return m_fields.length - getSuperFieldCount();
	}
	
	public OldUserFieldInfo getVerField( int verFieldIndex )
	{
		// The version-local index is shifted past inherited fields: with 3 super fields,
		// getVerField(0) returns m_fields[3].
		return m_fields[verFieldIndex + getSuperFieldCount()];
	}
	
	public int getSuperFieldCount()
	{
		return m_superTypeInfo  ==  null  ?  0  :  m_superTypeInfo.m_fields.length;
	}
	
	public OldUserTypeInfo getSuperTypeInfo()
	{
		return m_superTypeInfo;
	}

	@Override
	public boolean isUpToDate()
	{
		return m_isUpToDate;
	}
	
	public boolean isAbstract()
	{
		return m_isAbstract;
	}
	
	public boolean hasExtent()
	{
		return m_hasExtent;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class getTypeClass()
	{
		// The class is loaded on the first call and then cached; isAssignableFrom treats a null
		// m_class as an old type, so its result can differ before and after this call.
		if( m_class == null )
		{
			m_class = m_typeManager.loadPersistentClass(getClassName());
		}
		return m_class;
	}

	@Override
	public void skipElement( OldBuffer memory )
	{
		OldTypeManager oldTypeInfoManager = m_typeManager;
		byte[] jumpCodes = m_jumpCodes;
		// Each jump code is passed to the buffer to pass over one stored value, except -4, which
		// hands a nested element to the type manager's skipElement.
		for( int i = 0; i < jumpCodes.length; i++ )
		{
			byte jumpCode;
			if( (jumpCode = jumpCodes[i]) != -4 )	// -4 -> nested element
				memory.jumpOnFieldValue(jumpCode);
			else
				oldTypeInfoManager.skipElement(memory);
		}
	}

	//
	// Overrides
	//
	@Override public boolean isAssignableFrom( OldTypeInfo elementTypeInfo )
	{
		// This check also ends the super-chain walk below: a root type's null super gives false.
		if( elementTypeInfo == null )
			return false;
		
		if( elementTypeInfo == this  ||  elementTypeInfo.getClassName().equals(getClassName()) )
			return true;
		
		if( m_class !=null && elementTypeInfo.m_class != null )
			return super.isAssignableFrom(elementTypeInfo);
		
		// If one of the 2 type[infos] is old -> delegate the decision to the super-type[info]
		return (elementTypeInfo instanceof OldUserTypeInfo)
			&&	isAssignableFrom(((OldUserTypeInfo)elementTypeInfo).getSuperTypeInfo());
	}
	
	public OldUserTypeInfo getUpToDateTypeInfo()
	{
		if( m_isUpToDate )
			return this;
		
		if( m_upgradeProgram == null )
		{
			m_upgradeProgram = new OldUpgradeProgram(this);
		}
		return m_upgradeProgram.m_targetTypeInfo;
	}
	
	public int[] getPersistentFieldIndexes()
	{
		return m_persistentFieldIndexes;
	}
	
	public int[] getFieldWritingPos()
	{
		return m_fieldWritingPos;
	}
	
	public byte[] getJumpCodes()
	{
		return m_jumpCodes;
	}
	
	//
	// Privates
	//
	void readVersion( OldBuffer memory )
	{
		memory.skip(4);	// skip total buffer size
		
		// The first compressed value must be zero, otherwise the buffer is rejected before any
		// field is set.
		long dummyZero = memory.readCompressedULong2();
		if( dummyZero != 0 )
			throw new RuntimeException("Bad version buffer format"); //$NON-NLS-1$
		
		setTypeId(memory.readInt());
		int superTypeId = memory.readInt();
		if( superTypeId != 0 )
		{
			// Saving and restoring the position keeps reading right after the super id, whatever
			// the lookup does to the buffer; the stored id is shifted left by 4 before the lookup,
			// e.g. 3 becomes 48.
			int memoryPos = memory.getPos();
			m_superTypeInfo = (OldUserTypeInfo)m_typeManager.getTypeInfo(superTypeId << 4);
			memory.setPos(memoryPos);
		}
		m_oldTypeId = memory.readCompressedUInt();
		setClassName(memory.readString());
		memory.skipString();
		memory.skipString();
		m_isAbstract = memory.readBoolean();
		m_hasExtent = memory.readBoolean();
		
		// Fields
		int verFieldCount = memory.readCompressedUInt();
		// The super type must already be set here, because its field count sizes the array; e.g. 2
		// inherited and 3 own fields give 5 slots, with the new entries at 2..4.
		int superFieldCount = getSuperFieldCount();
		int fieldCount = verFieldCount + superFieldCount;

		m_fields = new OldUserFieldInfo[fieldCount];
		if( superFieldCount > 0 )
			System.arraycopy(m_superTypeInfo.m_fields, 0, m_fields, 0, superFieldCount);
		for( int i = superFieldCount; i < fieldCount; i++ )
		{
			m_fields[i] = new OldUserFieldInfo(i, memory, this);
		}
		m_persistentFieldIndexes = memory.readUIntArray();

		// Version skip info
		memory.readCompressedUInt();

		// Field writing pos
		m_fieldWritingPos = memory.readUIntArray();
		
		// Jump codes
		m_jumpCodes = memory.readByteArray();
		
		memory.readCompressedULong2();
		
		memory.readBoolean();	// 'has optional'

		m_indexPaths = memory.readStringArray(); // Indexed-Attributes

		memory.skip(8);	// skip worker info
	}
	
	public TDF convertType( boolean isEmbedded, ConvertManager convertManager )
	{
		TDF type = new TDF(getClassName());
		
		// Flags
		int flags = ( isEmbedded || isAbstract() ) ? 1 : 4;
		flags |= 0x800000;
		if( !hasExtent() )
			flags |= 0x80000;
				
		if( isAbstract() )
		{
			flags |= 0x100;
		}
		
		type.Q(flags);
		
		// Super type
		if( m_superTypeInfo != null )
		{
			String superClassName = m_superTypeInfo.getClassName();
			type.aa(superClassName);
			type.Y(superClassName);
		}
		
		// Fields
		int fieldCount = getVerFieldCount();
		MDF[] fields = new MDF[fieldCount];
		// Numbering continues after the super type's persistent fields: with 2 there, the first
		// field here passing v() gets new index 2.
		int persistentIndex = m_superTypeInfo != null ? m_superTypeInfo.getPersistentFieldIndexes().length : 0;
		for( int i = 0; i < fieldCount; i++ )
		{
			OldUserFieldInfo verField = getVerField(i);
			MDF field = verField.convert(convertManager);
			fields[i] = field;
			if( field.v() )
			{
				verField.setNewFieldIndex(persistentIndex++);
			}
		}
		type.W(fields);
		
		// Indexes
		ALS indexes = new ALS(4);
		// A trailing '*' marks an optimized index, and STH.m is given the length minus one to
		// leave the marker out; one fixed attribute of one fixed class is skipped entirely.
		for( String indexAttribute : m_indexPaths)
		{
			boolean isOptimized = false;
			if( indexAttribute.endsWith("*") ) //$NON-NLS-1$
			{
				isOptimized = true;
				indexAttribute = STH.m(indexAttribute, indexAttribute.length() - 1);
			}
			if( "institutionNumber".equals(indexAttribute) && "ca.archives.rdacs.model.Institution".equals(getClassName()) )
				continue;
			indexes.a(new IXD(null, new String[] {indexAttribute}, isOptimized));
		}
		if( !indexes.m() )
			type.T(indexes);
		
		return type;
	}
	
	@Override public void convertObject( OldBuffer memory, boolean isEmbedded, ConvertManager convertManager, TYW buffer )
	{
		// An outdated version is first rewritten into the current layout in a separate buffer and
		// then converted by the target type; a target equal to this would recurse forever, so that
		// case throws.
		if( !m_isUpToDate )
		{
			// Get the up to date type info
			if( m_upgradeProgram == null )
			{
				m_upgradeProgram = new OldUpgradeProgram(this);
			}
			
			// Upgrade into temporary buffer before writing to buffer
			OldBuffer upgradedMemory = m_upgradeProgram.upgrade(memory, isEmbedded);
			upgradedMemory.setPos(0);
			if( m_upgradeProgram.m_targetTypeInfo ==this )
				throw new RuntimeException("Internal Exception");
			m_upgradeProgram.m_targetTypeInfo.convertObject(upgradedMemory, isEmbedded, convertManager, buffer);
			return;
		}
		
		int[] persistentFieldIndexes = m_persistentFieldIndexes;
		OldUserFieldInfo[] fields = m_fields;
		int fieldCount = fields.length;
		int storedFieldCount = persistentFieldIndexes.length;

		// convert all fields
		byte[][] fieldValues = new byte[fieldCount][];
		// Each value is written at the same offset, copied out, then the buffer is rewound. Values
		// are read in persistentFieldIndexes order but written back in field index order.
		// Transient fields are not stored, so they get no value and are left out.
		int objectIdOffset = buffer.c();
		// Every value starts at objectIdOffset, so after the loop the buffer is back there, and
		// the header and the reordered values below are written from that same offset.
		for( int i = 0; i < storedFieldCount; i++ )
		{
			OldUserFieldInfo field = fields[persistentFieldIndexes[i]];
			convertFieldValue(memory, field, isEmbedded, convertManager, buffer);
			int offset = buffer.c();
			int size = offset - objectIdOffset;
			byte[] value = new byte[size];
			System.arraycopy(buffer.a(), objectIdOffset, value, 0, size);
			fieldValues[field.m_fieldIndex] = value;
			buffer.g(objectIdOffset); // reset buffer to object-id offset
		}
		
		// Write embedded header with type-id
		if( !isEmbedded )
		{
			// Only top-level objects get this header; embedded objects get only their field
			// values.
			buffer.u(0);
			buffer.P(convertManager.getNewType(getClassName()).getId());
			buffer.u(0); // size reference
		}
		
		// Assemble object
		for( int i = 0; i < fieldCount; i++ )
		{
			// Slots for transient fields and for fields missing from persistentFieldIndexes stay
			// null and write nothing.
			if( fieldValues[i] != null )
				buffer.h(fieldValues[i]);
		}

		if( !isEmbedded )
		{
			// Update size reference
			buffer.S(objectIdOffset);
		}
	}
	
	void convertFieldValue( OldBuffer memory, OldUserFieldInfo field, boolean isEmbedded, ConvertManager convertManager, TYW buffer )
	{
		// The path is pushed for each field and popped in finally, so the path stack stays
		// balanced even when a read or write throws.
		convertManager.pushPath(field.getName());
		try
		{
			if( !field.isPrimitiveOrString() )
			{
				convertManager.convertElement(memory, isEmbedded, buffer);
			}
			else
			{
				// A String field whose code is zero falls to the default case and is read as a
				// string.
				switch( field.getPrimitiveCode() )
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
						buffer.writeStringValue(memory.readString());
						break;
				}
			}
		}
		finally
		{
			convertManager.popPath();
		}
	}
}
