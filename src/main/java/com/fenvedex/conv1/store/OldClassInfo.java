/*
 * Keeps one persistent class's stored record: its name, super class name, extent root page, hidden
 * flag, version refs with the newest first, exclusive index info and object count. An instance
 * comes either from a new user type, with that type as its single version, or from a class manager
 * buffer through readFromBuffer, whose field order writeIntoBuffer repeats. The super and sub
 * class links and the extent page are resolved lazily through the owning OldClassManagerPage and
 * then cached. reset clears the two class links so they are looked up again.
 */
package com.fenvedex.conv1.store;

import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.common.OldObjectRef;
import com.fenvedex.conv1.type.OldUserTypeInfo;

import java.util.ArrayList;

/**
 * Stored information about a persistent class: name, super class,
 * version references, extent and index information.
 */
public final class OldClassInfo implements OldPageTypes
{
	OldClassManagerPage m_classManager;
	/**
	 * Position in the manager's stored class list, which also indexes the object count table; -1
	 * until one is assigned.
	 */
	int m_classIndex;
	OldClassInfo m_superClassInfo;
	OldClassInfo[] m_subClassInfo;
	String m_className;
	String m_superClassName;
	boolean m_isHidden;
	/**
	 * last version is at index 0
	 */
	OldObjectRef[] m_versionRefs;

	/**
	 * Page id of the extent root; 0 means the class has no extent.
	 */
	int m_extentRootId;
	/**
	 * Cached open extent page; getExtent reopens it when it is null or when its page id has gone
	 * negative.
	 */
	OldExtentPage m_extentRoot;
	OldIndexManager.SuperIndexInfo m_inclusiveIndexInfo;
	public OldIndexManager.SuperIndexInfo m_exclusiveIndexInfo;

	/**
	 * Read from the manager page at construction; the new-type constructor leaves it at 0.
	 */
	long m_objectCount;

	OldClassInfo(OldClassManagerPage classManager, OldUserTypeInfo info)
	{
		m_classManager = classManager;
		m_classIndex = -1;
		m_className = info.getClassName();
		// The type info itself becomes the only version ref, which the array initializer allows
		// because it is an OldObjectRef.
		m_versionRefs = new OldObjectRef[]{info};
	}

	OldClassInfo(OldClassManagerPage classManager, int classIndex, OldBuffer buffer)
	{
		m_classManager = classManager;
		m_classIndex = classIndex;
		readFromBuffer(buffer);
		// The object count is read from the manager page's table by class index, not from the
		// buffer.
		m_objectCount = classManager.readObjectCount(classIndex);
	}

	void init()
	{
	}

	public OldClassManagerPage getClassManager()
	{
		return m_classManager;
	}

	void setClassIndex(int classIndex)
	{
		m_classIndex = classIndex;
	}

	public String getClassName()
	{
		return m_className;
	}

	public int getLastVersionTypeId()
	{
		// The newest version sits at index 0, and its object id, narrowed to int, is the type id.
		return (int)m_versionRefs[0].getObjectId();
	}

	public int getLastVersionPageId()
	{
		return m_versionRefs[0].getPageId();
	}

	OldObjectRef[] getVersionRefs()
	{
		return m_versionRefs;
	}

	int getVersionPageId(int versionId)
	{
		// Linear search over all versions; returns 0 when no version has this id.
		OldObjectRef[] versionRefs = m_versionRefs;
		for (int i=0, len=versionRefs.length; i<len; ++i)
		{
			if ((int)versionRefs[i].getObjectId() == versionId)
			{
				return versionRefs[i].getPageId();
			}
		}
		return 0;
	}

	String getSuperClassName()
	{
		return m_superClassName;
	}

	public OldIndexManager.SuperIndexInfo getRootIndexInfo()
	{
		return m_inclusiveIndexInfo;
	}

	public boolean isHidden()
	{
		return m_isHidden;
	}

	void setSuperClassName(String superClassName)
	{
		// Null is stored as an empty string, which isSuperClassOf reads as having no super class.
		m_superClassName = superClassName == null ? "" : superClassName;
	}

	void setHidden(boolean isHidden)
	{
		m_isHidden = isHidden;
	}

	public long getObjectCount()
	{
		return m_objectCount;
	}

	public boolean hasExtent()
	{
		return m_extentRootId != 0;
	}

	public OldExtentPage getExtent()
	{
		if (m_extentRoot == null || m_extentRoot.getPageId() < 0)
		{
			// With no extent root id there is nothing to open, so null is returned and nothing is
			// cached.
			if (m_extentRootId == 0)
			{
				return null;
			}
			m_extentRoot = (OldExtentPage)m_classManager.getDataStore().openPage(m_extentRootId);
		}
		return m_extentRoot;
	}

	public OldClassInfo getSuperClassInfo()
	{
		if (m_superClassInfo == null)
		{
			// Stays null if the manager does not know the name, so the lookup then repeats on
			// every call.
			m_superClassInfo = m_classManager.getClassInfo(getSuperClassName());
		}
		return m_superClassInfo;
	}

	public OldClassInfo[] getSubClassInfo()
	{
		// Built once from every class the manager knows. Each class whose ancestor chain reaches
		// this one is included, so grandchildren count too.
		if (m_subClassInfo == null)
		{
			ArrayList subClasses = new ArrayList(4);
			OldClassInfo[] classList = m_classManager.getAllClassInfo();
			for (int i=classList.length; i-- > 0;)
			{
				if (isSuperClassOf(classList[i]))
				{
					subClasses.add(classList[i]);
				}
			}
			m_subClassInfo = (OldClassInfo[])subClasses.toArray(new OldClassInfo[subClasses.size()]);
		}
		return m_subClassInfo;
	}

	/**
	 * Walks up from classInfo by super class name until it meets this instance. It returns false
	 * at a null or empty name, or at a name the manager does not know.
	 */
	boolean isSuperClassOf(OldClassInfo classInfo)
	{
		while (true)
		{
			String superClassName = classInfo.getSuperClassName();
			if (superClassName == null || superClassName.length() == 0)
			{
				return false;
			}
			if ((classInfo = m_classManager.getClassInfo(superClassName)) == null)
			{
				return false;
			}
			if (classInfo == this)
			{
				return true;
			}
		}
	}
	
	void reset()
	{
		m_superClassInfo = null;
		m_subClassInfo = null;
	}
	
	/**
	 * Must match readFromBuffer: format byte 1, both names, extent root, hidden flag, version
	 * refs, index info (or INDEX_NONE when there is none), then four zero compressed ints.
	 */
	void writeIntoBuffer(OldBuffer buffer)
	{
		buffer.writeByte(1);
		buffer.writeString(m_className);
		buffer.writeString(m_superClassName);
		buffer.writeCompressedUInt(m_extentRootId);
		buffer.writeBoolean(m_isHidden);
		buffer.writeRefArray(m_versionRefs);
		if (m_exclusiveIndexInfo != null)
		{
			m_exclusiveIndexInfo.writeIntoBuffer(buffer);
		}
		else
		{
			buffer.writeByte(OldIndexManager.INDEX_NONE);
		}
		for (int i=4; i-->0;)
		{
			buffer.writeCompressedUInt(0);
		}
	}
	
	void readFromBuffer(OldBuffer buffer)
	{
		// The format byte is read and ignored.
		buffer.readByte();
		m_className = buffer.readString();
		m_superClassName = buffer.readString();
		m_extentRootId = buffer.readCompressedUInt();
		m_isHidden = buffer.readBoolean();
		m_versionRefs = buffer.readRefArray();
		// Only the exclusive index info is restored here; the inclusive one is left unset.
		m_exclusiveIndexInfo = (OldIndexManager.SuperIndexInfo)OldIndexManager.constructFromBuffer(buffer, this);
		// Skips 4 bytes past the trailing zero values.
		buffer.skip(4);
	}
}
