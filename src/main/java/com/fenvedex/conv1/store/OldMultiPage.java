/*
 * Treats a page and its chain of linked continuation pages as one byte range. readContPages walks
 * the chain after a read or a cache, keeping the pages in order. getContent and the getExt
 * accessors then map offsets past the first page onto those pages, skipping each page's linked
 * header. initVariables must run before any offset mapping, because it supplies the page and
 * user-area sizes.
 */
package com.fenvedex.conv1.store;

import java.util.ArrayList;

public abstract class OldMultiPage extends OldLinkedPage
	{

	OldLinkedPage[]  m_contPages;

	/**
	 * The size (in bytes) of a single page.
	 */
	int  m_pageSize;

	/**
	 * The size (in bytes) of the page user area.
	 */
	int  m_userPageSize;


	//

	protected void init()
		{
		super.init();
		initVariables();
		}

	void initVariables()
		{
		//

		m_pageSize = m_dataStore.getPageSize();
		m_userPageSize = m_pageSize-LINKED_HEADER_SIZE;
		}

	//

	protected void postRead()
		{
		readContPages();
		initVariables();
		}

	//

	protected void postCache()
		{
		readContPages();
		}

	//

	void readContPages()
		{
		ArrayList<OldLinkedPage>  pageList = new ArrayList<OldLinkedPage> ();
		OldLinkedPage page = this;

		// The walk stops at the first null, so m_contPages is empty for a single page.
		while ( (page = page.openNextPage(false)) != null )
			pageList.add( page );

		//

		m_contPages = pageList.toArray( new OldLinkedPage[pageList.size()] );
		}

	//

	public void reread()
		{
		super.reread();
		if ( m_contPages != null )
			{
			OldLinkedPage[]  pages = m_contPages;
			for ( int i=pages.length; --i>=0; )
				pages[i].reread();
			}
		}

	//

	public final void forgetContPages()
		{
		m_contPages = null;
		}

	//

	public final byte[] getContent()
		{
		int length = getInt( LINKED_HEADER_SIZE );
		byte[] dest = new byte[length];

		int pos   = 16;

		// Content starts at offset 16 of the first page, after the 4-byte length, so that page
		// holds m_userPageSize-4 content bytes and each later page holds m_userPageSize.
		int count = Math.min( length, m_userPageSize-4 );
		System.arraycopy( m_data, pos, dest, 0, count );
		pos = 0;
		for ( int i=0; count<length; i++ )
			{
			pos += count;
			length -= count;

			count = Math.min( length, m_userPageSize );
			System.arraycopy( m_contPages[i].getData(), LINKED_HEADER_SIZE, dest, pos, count );
			}

		return dest;
		}

	//

	public final int getExtInt( int pos )
		{
		if ( pos < m_pageSize )
			return getInt( pos );
		else
			{
			pos -= m_pageSize;

			// Offsets at or past m_pageSize index the continuation pages: with user area U, offset
			// m_pageSize+U+8 reads page 1 at LINKED_HEADER_SIZE+8.
			OldLinkedPage page = m_contPages[pos / m_userPageSize];
			return page.getInt( LINKED_HEADER_SIZE+pos%m_userPageSize );
			}
		}

	//

	public final long getExtLong( int pos )
		{
		return ( ((long) getExtInt( pos )) << 32 ) + ( (long) getExtInt( pos+4 ) & 0xFFFFFFFFL );
		}

	//

	public final int getExtByte( int pos )
		{
		byte b;
		if ( pos < m_pageSize )
			b = m_data[pos];
		else
			{
			pos -= m_pageSize;

			OldLinkedPage page = m_contPages[pos/m_userPageSize];
			b = page.getData()[LINKED_HEADER_SIZE+pos%m_userPageSize];
			}

		return b&255;
		}


	}
