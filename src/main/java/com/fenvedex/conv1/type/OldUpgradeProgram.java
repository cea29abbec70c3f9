package com.fenvedex.conv1.type;

import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.common.OldUtils;
import com.fenvedex.conv1.value.OldValue;

//
// Upgrade Program
//
/**
 * Rewrites an object stored under an older version of its class into the
 * layout of the class's last version.
 */
public final class OldUpgradeProgram
{
	OldUserTypeInfo m_sourceTypeInfo;
	OldUserTypeInfo m_targetTypeInfo;
	/**
	 * For each field of the target, in its stored order, the field of the same
	 * name in the source's stored order, or -1 when the source has none.
	 */
	int[] m_sourceSlots;

	OldUpgradeProgram( OldUserTypeInfo sourceTypeInfo )
	{
		m_sourceTypeInfo = sourceTypeInfo;
		OldTypeManager typeManager = sourceTypeInfo.getTypeManager();
		int lastVersionId = typeManager.m_storeMgr.getClassManager()
			.getClassInfo(sourceTypeInfo.getClassName()).getLastVersionTypeId();
		m_targetTypeInfo = (OldUserTypeInfo)typeManager.getTypeInfo(lastVersionId << 4, true);
		
		OldUserFieldInfo[] sourceFields = getStoredFields(sourceTypeInfo);
		OldUserFieldInfo[] targetFields = getStoredFields(m_targetTypeInfo);
		m_sourceSlots = new int[targetFields.length];
		for( int i = 0; i < targetFields.length; i++ )
		{
			m_sourceSlots[i] = -1;
			for( int j = 0; j < sourceFields.length; j++ )
			{
				if( sourceFields[j].getName().equals(targetFields[i].getName()) )
					m_sourceSlots[i] = j;
			}
		}
	}
	
	static OldUserFieldInfo[] getStoredFields( OldUserTypeInfo typeInfo )
	{
		OldUserFieldInfo[] fields = typeInfo.getFields();
		int[] persistentFieldIndexes = typeInfo.getPersistentFieldIndexes();
		OldUserFieldInfo[] result = new OldUserFieldInfo[persistentFieldIndexes.length];
		for( int i = 0; i < result.length; i++ )
			result[i] = fields[persistentFieldIndexes[i]];
		return result;
	}
	
	/**
	 * Reads one object's fields in the source layout and returns them in the
	 * target layout. isEmbedded means a top-level object, whose non-primitive
	 * fields carry the extended header; that form is kept.
	 */
	public OldBuffer upgrade( OldBuffer memory, boolean isEmbedded )
	{
		OldUserFieldInfo[] sourceFields = getStoredFields(m_sourceTypeInfo);
		int[] starts = new int[sourceFields.length];
		for( int i = 0; i < sourceFields.length; i++ )
		{
			starts[i] = memory.getPos();
			skipFieldValue(memory, sourceFields[i], isEmbedded);
		}
		int endPos = memory.getPos();
		
		OldUserFieldInfo[] targetFields = getStoredFields(m_targetTypeInfo);
		OldBuffer result = new OldBuffer(64);
		for( int i = 0; i < targetFields.length; i++ )
		{
			OldUserFieldInfo target = targetFields[i];
			int slot = m_sourceSlots[i];
			if( slot < 0 )
			{
				writeDefault(result, target);
				continue;
			}
			OldUserFieldInfo source = sourceFields[slot];
			int start = starts[slot];
			int end = slot + 1 < starts.length ? starts[slot + 1] : endPos;
			if( source.getTypeName().equals(target.getTypeName())
				|| !source.isPrimitiveOrString() && !target.isPrimitiveOrString() )
			{
				result.writeByteArray(memory.getData(), start, end - start);
			}
			else if( source.getPrimitiveCode() != 0 && target.getPrimitiveCode() != 0 )
			{
				// Numbers are converted by the target's value class
				memory.setPos(start);
				OldValue oldValue = OldValue.constructValue(source.getPrimitiveCode());
				oldValue.readFromBuffer(memory);
				OldValue.constructValue(target.getPrimitiveCode()).upgrade(oldValue, result);
			}
			else
			{
				writeDefault(result, target);
			}
		}
		memory.setPos(endPos);
		return result;
	}
	
	void skipFieldValue( OldBuffer memory, OldUserFieldInfo field, boolean isEmbedded )
	{
		if( field.getPrimitiveCode() != 0 )
		{
			OldTypeInfo.skipPrimitive(field.getPrimitiveCode(), memory);
		}
		else if( field.isPrimitiveOrString() )
		{
			memory.skipString();
		}
		else
		{
			int oidBytes = isEmbedded ? memory.analyzeFieldHeader() : 1;
			if( oidBytes < 0 )
				memory.skipCompressedUNum2();
			else if( oidBytes > 0 )
				m_sourceTypeInfo.getTypeManager().skipElement(memory);
		}
	}
	
	/**
	 * Every default (0, false, a null string or element) is stored as zero bytes:
	 * one for compressed numbers, strings and elements.
	 */
	static void writeDefault( OldBuffer buffer, OldUserFieldInfo field )
	{
		int code = field.getPrimitiveCode();
		int size = code != 0 && code != OldUtils.INT_CODE && code != OldUtils.LONG_CODE
			? OldUtils.getSize(code) : 1;
		buffer.writeByteArray(new byte[size], 0, size);
	}
}
