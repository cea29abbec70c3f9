/*
 * Turns the class manager page content into lookup tables once the page is read. postRead parses
 * the header, then builds one OldClassInfo per stored class and indexes each one by class name and
 * by the object id of every one of its version refs. getClassInfo, getVersionPageId and
 * getAllClassNames answer from those maps. getAllClassInfo builds, on its first call, an array in
 * which each super class comes before its subclasses. Object counts are read per class from a
 * table whose start depends on the format byte at m_data[1], and prepareIds hands out new ids from
 * the free counter read in postRead.
 */
package com.fenvedex.conv1.store;

import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.common.OldIntToObjMap;
import com.fenvedex.conv1.common.OldObjectRef;
import com.fenvedex.conv1.type.OldTypeInfo;
import com.fenvedex.conv1.type.OldTypeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Page holding the class information of the database, looked up by
 * class name and by type id.
 */
public final class OldClassManagerPage extends OldMultiPage
{
    /**
     * The object count table holds 8 bytes per class and starts here when the format byte is 0, or
     * at the next offset otherwise.
     */
    static final int OLD_OBJECT_COUNT_OFFSET = 29;
    static final int OBJECT_COUNT_OFFSET = 32;
	OldTypeManager m_typeManager;
	/**
	 * Next id to hand out; prepareIds increments it for each ref it assigns.
	 */
	int m_freeVersionId;
	HashMap m_nameToClassInfo;
	/**
	 * Maps a version id to its class; every version of a class maps to the same info.
	 */
	OldIntToObjMap m_typeIdToClassInfo;
	/**
	 * Super-first array built lazily by getAllClassInfo; postRead sets it to null when it
	 * finishes.
	 */
	OldClassInfo[] m_allClassInfo;
	OldMainStoreMgr m_tmpStoreManager;
	
	public void setTypeManager(OldTypeManager typeManager)
	{
	    m_typeManager = typeManager;
	}
	
	public OldTypeManager getTypeManager()
	{
		return m_typeManager;
	}
	
	public void postRead()
	{
		super.postRead();
        OldBuffer buf = new OldBuffer().set(getContent(), 0);

        // the header size depends on the format flag at m_data[1]
        if (m_data[1] == 0)
            buf.skip(1);
        else
            buf.skip(4);

        // free type version Id
        m_freeVersionId = buf.readInt();

        // number of classes and of versions
        int classCount = buf.readInt();
        int totalVersionCount = buf.readInt();

        // Skips 8 bytes per class, e.g. 24 bytes for 3 classes.
        buf.skip(classCount << 3);

        // Asking for twice the count plus 7 at load factor 0.5 avoids resizing: 10 classes ask for
        // 27, which HashMap rounds up to 32 and fills to 16 before it grows.
        HashMap nameToClassInfo = m_nameToClassInfo = new HashMap(classCount * 2 + 7, 0.5F);
        OldIntToObjMap typeIdToClassInfo = m_typeIdToClassInfo = new OldIntToObjMap(totalVersionCount * 2 + 7, 0.5F);

        OldClassInfo[] allClassInfo = m_allClassInfo = new OldClassInfo[classCount];
        for (int i=0; i<classCount; ++i)
        {
            // Each constructor consumes its own record from buf, so classes must be read in stored
            // order; i becomes the class index used for the object count.
            allClassInfo[i] = new OldClassInfo(this, i, buf);
            nameToClassInfo.put(allClassInfo[i].getClassName(), allClassInfo[i]);
            OldObjectRef[] versionRefs = allClassInfo[i].getVersionRefs();
            for (int j=versionRefs.length; j-- > 0;)
            {
                typeIdToClassInfo.put((int)versionRefs[j].getObjectId(), allClassInfo[i]);
            }
        }
        // init is called only after every class is in both maps.
        for (int i=0; i<classCount; ++i)
        {
            allClassInfo[i].init();
        }
        // Dropping the stored-order array makes getAllClassInfo rebuild it in super-first order on
        // its first call.
        m_allClassInfo = null;
    }

	public OldClassInfo getClassInfo(String className)
	{
		return (OldClassInfo)m_nameToClassInfo.get(className);
	}

	/**
	 * @param typeId - last version typeId
	 */
	public OldClassInfo getClassInfo(int typeId)
	{
		if (!OldTypeManager.isUserTypeId(typeId))
		{
			return null;
		}
		// Ids with any of the low four bits set are not last-version ids. The rest is shifted
		// right by 4, so 0x120 looks up version 0x12.
		if ((typeId & 0xF) != 0)
		{
			return null;
		}
		OldClassInfo result = (OldClassInfo)m_typeIdToClassInfo.get(typeId >> 4);
		if (result == null)
		{
			// A well-formed user type id with no class is an error here, not a null result.
			throw new RuntimeException("Internal Exception");
		}
		return result;
	}
	
	public int getVersionPageId(int versionId)
	{
		OldClassInfo info = (OldClassInfo)m_typeIdToClassInfo.get(versionId);
		if (info == null)
		{
			return 0;
		}
		return info.getVersionPageId(versionId);
	}
	
    public OldClassInfo[] getAllClassInfo()
    {
        if (m_allClassInfo == null)
        {
            // Sized by distinct class names, so each class fills exactly one slot.
            m_allClassInfo = new OldClassInfo[m_nameToClassInfo.size()];
            int index = 0;
            for (Iterator i=m_nameToClassInfo.values().iterator(); i.hasNext();)
            {
                index = addClassInfo((OldClassInfo)i.next(), index);
            }
        }
        return m_allClassInfo;
	}

	/**
	 * Adds the class info after its super classes, unless already added.
	 * @return the next free index
	 */
	int addClassInfo(OldClassInfo classInfo, int index)
	{
		// Checking the filled prefix keeps a super class shared by several subclasses from being
		// added twice.
		for (int j=0; j<index; ++j)
		{
			if (m_allClassInfo[j] == classInfo)
			{
				return index;
			}
		}
		// Recursing first puts every known ancestor ahead of this class: with C extending B
		// extending A and C met first, the order becomes A, B, C.
		OldClassInfo superClass = classInfo.getSuperClassInfo();
		if (superClass != null)
		{
			index = addClassInfo(superClass, index);
		}
		m_allClassInfo[index++] = classInfo;
		return index;
	}

    long readObjectCount(int classIndex)
    {
        // E.g. class 2 reads at 29 + 16 = 45 with format byte 0, or at 32 + 16 = 48 otherwise.
        int offset = (m_data[1] == 0 ? OLD_OBJECT_COUNT_OFFSET : OBJECT_COUNT_OFFSET) + (classIndex << 3);
        return getExtLong(offset);
    }

    /**
     * Assigns new ids to the refs in [fromIndex, toIndex) whose id is 0.
     */
    public void prepareIds(OldObjectRef[] objects, int fromIndex, int toIndex)
    {
        for (int i=fromIndex; i<toIndex; ++i)
        {
        	OldObjectRef ref = objects[i];
            // Only refs still at id 0 get a new one, so a repeated call leaves assigned ids alone;
            // with the counter at 100, two new refs get 100 and 101. Their page id is reset to 0.
            if (ref.getObjectId() == 0)
            {
                // Type infos receive their id through setTypeId rather than setObjectId.
                if (ref instanceof OldTypeInfo)
                {
                    ((OldTypeInfo)ref).setTypeId(m_freeVersionId++);
                }
                else
                {
                    ref.setObjectId(m_freeVersionId++);
                }
                ref.setPageId(0);
            }
        }
    }
	
	public String[] getAllClassNames()
	{
		ArrayList result = new ArrayList(m_nameToClassInfo.size());
		for (Iterator i=m_nameToClassInfo.values().iterator(); i.hasNext();)
		{
			OldClassInfo info = (OldClassInfo)i.next();
			// Hidden classes are left out, and the order follows the HashMap, so it is not fixed.
			if (!info.isHidden())
			{
				result.add(info.getClassName());
			}
		}
		return (String[])result.toArray(new String[result.size()]);
	}
}
