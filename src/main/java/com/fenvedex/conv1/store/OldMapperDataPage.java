package com.fenvedex.conv1.store;

/**
 * Mapper Data pages, where objectId:pageId mappings are
 * stored.
 * 
 */
public final class OldMapperDataPage extends OldPage
	{
	//

	static final int  POS  				= OldPage.HEADER_SIZE;
	//
	static final int  HASH_MASK_OFFSET 	= HEADER_SIZE;
	/**
	 * Header after the base page header: 4-byte hash mask at offset 6, 4-byte hash value at 10,
	 * then one byte each for the object ID and page ID widths at 14 and 15. Entries therefore
	 * start at offset 16.
	 */
	static final int  HASH_VALUE_OFFSET	= HEADER_SIZE+4;
	//
	static final int  OBJECT_ID_SIZE_OFFSET	= HEADER_SIZE+2*4;
	static final int  PAGE_ID_SIZE_OFFSET	= HEADER_SIZE+2*4+1;

	//
	static final int MAPPER_DATA_HEADER_SIZE = HEADER_SIZE+2*4+2;
	
	//

	/**
	 * Number of bytes that are used to store
	 * the objectId part of an entry.
	 */
	int  m_objectIdSize;

	/**
	 * Number of bytes that are used to store
	 * the pageId part of an entry.
	 */
	int  m_pageIdSize;

	/**
	 * The full size (in bytes) of an entry.
	 */
	int  m_entrySize;

	//

	protected void init()
		{
		super.init();
		// Entries are appended right after the extended header, so an empty page has m_reservePos
		// equal to MAPPER_DATA_HEADER_SIZE.
		m_reservePos = MAPPER_DATA_HEADER_SIZE;
		// The first call still sees m_pageIdSize as 0, so m_entrySize is right (4) only after both
		// calls.
		setObjectIdSize(2);
		setPageIdSize(2);
		}

	//

	/**
	 * Sets the field that holds the number of bytes that are 
	 * used to store the objectId part of an entry.
	 */
	void setObjectIdSize(int size)
		{
		m_data[OBJECT_ID_SIZE_OFFSET] = (byte) size;
		m_objectIdSize = size;
		m_entrySize = m_objectIdSize + m_pageIdSize;		
		}


	/**
	 * Sets the field that holds the number of bytes that are 
	 * used to store the pageId part of an entry.
	 */
	void setPageIdSize(int size)
		{
		m_data[PAGE_ID_SIZE_OFFSET] = (byte) size;
		m_pageIdSize = size;
		m_entrySize = m_objectIdSize + m_pageIdSize;
		}

	//

	protected void postRead()
		{
		super.postRead();
		// Widths are read as signed bytes; values up to 127 come back unchanged.
		m_entrySize = ( m_objectIdSize = m_data[OBJECT_ID_SIZE_OFFSET] )
			   + ( m_pageIdSize   = m_data[PAGE_ID_SIZE_OFFSET] );
		}


	//

	/**
	 * Returns the pageId of the data page that holds 
	 * the specified objectId.
	 */
	int getLocation( long objectId )
		{
		int pos = findEntry( objectId );
		if ( pos < 0 )
			throw new RuntimeException( "Object with ID #" + objectId + " cannot be found." );
		else
			return readPageId( pos+m_objectIdSize );
		}


	/**
	 * Returns the offset of the entry associated with the specified
	 * objectId (binary search over the sorted entries), or the 
	 * bitwise complement of the offset at which such an entry would 
	 * be inserted if no such entry can be found.
	 */
	int findEntry( long objectId )
		{
		int entrySize = this.m_entrySize;

		int i = 0;
		// n is the index of the last entry; on an empty page it is -1 and the loop never runs.
		// Entries must be kept sorted by ascending object ID.
		int n = (m_reservePos-MAPPER_DATA_HEADER_SIZE)/entrySize - 1;
		while ( i <= n )
			{
			int m = (n+i) >> 1;
			int pos = MAPPER_DATA_HEADER_SIZE + m*entrySize;

			long entryObjectId = readObjectId( pos );
			if ( objectId < entryObjectId )
				n = m - 1;
			else if ( objectId > entryObjectId )
				i = m + 1;
			else
				return pos;
			}

		// The complement keeps "not found" negative: insertion offset 16 becomes -17.
		return ~( MAPPER_DATA_HEADER_SIZE + i*entrySize );
		}

	//

	long readObjectId( int pos )
		{
		// Big-endian and at least two bytes wide; with a width of 3, bytes 01 02 03 yield
		// 0x010203.
		long value = ((m_data[pos++] & 0xFFL)<<8) + (m_data[pos++] & 0xFFL);
		if ( m_objectIdSize > 2 )
			{
			int end = pos + m_objectIdSize - 2;
			while ( pos < end )
				value = (value<<8) + (m_data[pos++] & 0xFFL);
			}
		return value;
		}

	//

	int readPageId( int pos )
		{
		int value = ((m_data[pos++] & 255)<<8) + (m_data[pos++] & 255);
		if ( m_pageIdSize > 2 )
			{
			int end = pos + m_pageIdSize - 2;
			while ( pos < end )
				value = (value<<8) + (m_data[pos++] & 255);
			}
		return value;
		}

	//

	/**
	 * Returns the field that holds the mask encoding the number 
	 * of distributed mapper data pages.
	 */
	int getHashMask()
		{
		return getInt( HASH_MASK_OFFSET );
		}
	

	/**
	 * Sets the field that holds the mask encoding the number 
	 * of distributed mapper data pages.
	 */
	void setHashMask( int value )
		{
		setInt( HASH_MASK_OFFSET, value );
		}
	

	/**
	 * Returns the field that holds the hashed location value.
	 */
	int getHashValue()
		{
		return getInt( HASH_VALUE_OFFSET );
		}
	

	/**
	 * Sets the field that holds the hashed location value.
	 */
	void setHashValue( int value )
		{
		setInt( HASH_VALUE_OFFSET, value );
		}


	}
