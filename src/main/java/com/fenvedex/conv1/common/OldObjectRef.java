/*
 * Holds an object id paired with the id of a page, and compares refs by the object id alone; the
 * page id shows up only in toString.
 */
package com.fenvedex.conv1.common;

/**
 * Reference to a stored object: its object id and the id of the page that holds it.
 */
public class OldObjectRef
{
	protected long m_objectId;
	protected int m_pageId;
	
	public OldObjectRef()
	{
	}

	public OldObjectRef(long objectId, int pageId)
	{
		m_objectId = objectId;
		m_pageId = pageId;
	}
	
	public final void setObjectId(long objectId)
	{
		m_objectId = objectId;
	}

	public final long getObjectId()
	{
		return m_objectId;
	}

	public final void setPageId(int pageId)
	{
		m_pageId = pageId;
	}

	public final int getPageId()
	{
		return m_pageId;
	}
	
	/**
	 * Orders by object id only, so 5:3 against 7:1 gives -1 whatever the page ids. Comparing
	 * rather than subtracting keeps large long ids from overflowing the int result.
	 */
	public int compareTo(Object other)
	{
		long thisId = m_objectId;
		long otherId = ((OldObjectRef)other).getObjectId();
		if (thisId < otherId)
		{
			return -1;
		}
		else if (thisId > otherId)
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Two refs with the same object id are equal even when their page ids differ.
	 */
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		return m_objectId == ((OldObjectRef)obj).getObjectId();
	}

	public String toString()
	{
		// Formats as objectId:pageId, e.g. 42:7.
		return m_objectId + ":" + m_pageId;
	}
}
