package com.fenvedex.conv1.store;

/**
 * Standard iterator for pages from a specific data store.
 * Pages with at least one of the specified types will be returned.
 */
public final class OldPageItr
	{
	OldDataStore  m_dataStore;
	/**
	 * Zero until the first page is found, so the first search begins at page ID 1.
	 */
	int           m_lastPageId;
	boolean[]     m_pageTypeFilter;

	//

	public OldPageItr( OldDataStore  dataStore )
		{
		m_dataStore = dataStore;
		// Indexed by page type; only the two block page types pass.
		m_pageTypeFilter = new boolean[OldPageTypes.PAGE_TYPES_COUNT]; 
		//
		m_pageTypeFilter[OldPageTypes.BLOCK_SINGLE_PAGE] = true;
		m_pageTypeFilter[OldPageTypes.BLOCK_MULTI_PAGE] = true;
		}

	/**
 	  * Returns the next page from the data store that defines 
	  * this iterator. The page must have one of the pre-defined 
	  * types or it will be skipped.
	  * If no more similar pages can be found in the data store, 
	  * then returns null.
	  */
	public OldPage next()
		{
		OldPage page = m_dataStore.getNextPage( m_lastPageId+1, m_pageTypeFilter );
		if ( page != null )
			m_lastPageId = page.m_pageId;

		return page;
		}

	//

	/**
	 * Returns the ID of the most recently returned page
	 * from this iterator or zero if no page has been returned yet.
	 */
	public int getPageId()
		{
		return m_lastPageId;
		}

	}
