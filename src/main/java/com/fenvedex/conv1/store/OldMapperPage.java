/*
 * Resolves an object ID to the ID of the data page holding it. postRead loads the directory of
 * data-page IDs, which may reach into continuation pages. getDataPage then hashes the object ID to
 * a directory slot, and the data page opened from that slot performs the final lookup.
 */
package com.fenvedex.conv1.store;

public final class OldMapperPage extends OldMultiPage
	{
	//

	static final int   POS 	 				= 12;
	//

	static final int  ENTRY_COUNT_OFFSET 	= 12;

	//
	static final int  MAPPER_HEADER_SIZE = 16;
	//

	static final int  IGNORED_BITS = 6;

	//

	/**
	 * The number of directory entries.
	 */
	int  m_entryCount;

	/**
	 * The directory array.
	 */
	int[] m_directory;

	//

	protected void postRead()
		{
		super.postRead();

		m_entryCount = getInt( ENTRY_COUNT_OFFSET );

		//

		m_directory = new int[m_entryCount];

		int pos = MAPPER_HEADER_SIZE + (m_entryCount<<2);
		for ( int i=m_entryCount; --i>=0; )
			m_directory[i] = getExtInt( pos -= 4 );
		}

	//

	public int getLocation( long objectId )
		{
		return getDataPage( objectId ).getLocation( objectId );
		}

	//

	OldMapperDataPage getDataPage( long objectId )
		{
		// Drops the low six bits of the ID's lower 32 bits: ID 200 gives 3, which with 4 directory
		// entries selects slot 3.
		int  hashValue = ( (int) objectId ) >>> IGNORED_BITS;
		int  entryNo   = hashValue % m_entryCount;
		int  pageId    = m_directory[entryNo];

		return (OldMapperDataPage) m_dataStore.openPage( pageId );
		}


	}
