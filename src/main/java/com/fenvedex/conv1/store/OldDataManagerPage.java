package com.fenvedex.conv1.store;

import com.fenvedex.conv1.type.OldTypeManager;

/**
 * B-Tree page that locates object and class version buffers in data pages.
 */
public final class OldDataManagerPage extends OldBTreePage
{
 	/**
	 * Reads an object buffer, or returns null if the object cannot be located.
	 */
    byte[] retrieveObject(long objectId, int objectPageId, OldMapperPage mapper, OldTypeManager typeManager)
    {
    	OldDataPage dataPage;
    	if ((dataPage = locateObjectBuffer(objectId, objectPageId, mapper)) == null)
    	{
    		return null;
    	}
    	return dataPage.retrieve();
    }

    /**
     * Tries the given page first and falls back to the mapper's location.
     */
    OldDataPage locateObjectBuffer(long objectId, int objectPageId, OldMapperPage mapper)
    {
    	OldDataPage dataPage;
    	// Page id 0 means no known location, so only the mapper is tried.
    	if (objectPageId != 0)
    	{
			try
			{
				dataPage = (OldDataPage)m_dataStore.openPage(objectPageId);
			}
			catch (RuntimeException e)
			{
				dataPage = null;
			}
    	}
    	else
    	{
    		dataPage = null;
    	}
		if (dataPage == null || !dataPage.locateObjectBuffer(objectId))
		{
			if (mapper == null)
			{
				return null;
			}
			objectPageId = mapper.getLocation(objectId);
			try
			{
				OldPage page = m_dataStore.openPage(objectPageId);
				// A mapped page of another kind counts as not found.
				if (!(page instanceof OldDataPage))
				{
					return null;
				}
				dataPage = (OldDataPage)page;
				if (dataPage.locateObjectBuffer(objectId))
				{
					return dataPage;
				}
				else
				{
					return null;
				}
			}
			catch (ClassCastException e)
			{
				return null;
			}
		}
   		return dataPage;
    }
	
    /**
     * Reads a class version buffer
     */
    public byte[] retrieveVersion(int versionId, int dataPageId)
    {
        return locateVersionBuffer(versionId, dataPageId).retrieve();
    }
    
    /**
     * Versions have no mapper fallback: a missing page or buffer throws instead of returning null.
     */
    OldDataPage locateVersionBuffer(int versionId, int dataPageId)
    {
		OldDataPage dataPage = (OldDataPage)m_dataStore.openPage(dataPageId);
		if (dataPage != null && dataPage.locateVersionBuffer(versionId))
		{
			return dataPage;
		}
		else
		{
			throw new RuntimeException("Class Version #" + versionId + " cannot be found.");
		}
    }
}
