/*
 * Base for fixed-size store pages kept in a byte buffer with a 6-byte header: type byte, 2-byte
 * version, flags and a 2-byte reserve position. set attaches the store, ID, type and buffer. init
 * then formats a new page, while postRead restores state from bytes read from disk. reread reloads
 * the bytes and re-runs postRead. Subclasses extend init and postRead and place their own fields
 * after HEADER_SIZE; all multi-byte values are big-endian.
 */
package com.fenvedex.conv1.store;

import com.fenvedex.conv1.common.OldBuffer;

import java.util.Arrays;

/**
 * Abstract class for database manager pages.
 */
public abstract class OldPage extends OldBuffer implements OldPageTypes, Comparable
	{
	/**
 	  * The data store that holds the page data.
	  */
	protected OldDataStore  m_dataStore;

	/**
	 * The unique ID of this page.
	 */
	protected int  m_pageId;

	/**
	 * The type of this page.
	 */
	protected int  m_pageType;

	/**
	 * The next write-position in the page.
	 */
	protected int  m_reservePos;

	//

	protected static final int  PAGE_TYPE_OFFSET      = 0;
	protected static final int  PAGE_VERSION_OFFSET   = 1;
	protected static final int  FLAGS_OFFSET   		= 3;
	protected static final int  RESERVE_POS_OFFSET	= 4;
	protected static final int  HEADER_SIZE           = 6;

	//

	final void set( OldDataStore dataStore, int pageId, int pageType, byte[] data )
		{
		m_dataStore = dataStore;
		m_pageId    = pageId;
		m_pageType  = pageType;
		m_data      = data;
		}

	//

	protected void init()
		{
		m_data[0] = (byte) m_pageType;
		Arrays.fill( m_data, 1, HEADER_SIZE, (byte) 0 );
		// Subclasses that add header fields raise m_reservePos after calling super.init().
		m_reservePos = 0;
		}

	protected void destroy() {}

	//

	/**
	 * Should be called after a new data is set
	 * to this page (usually after a disk read).
	 */
	protected void postRead()
		{
		m_reservePos = getUnsignedShort( RESERVE_POS_OFFSET );
		}

	//

	protected void postCache() {}

	public void reread()
		{
		// postRead must follow the new buffer so that derived fields such as m_reservePos match
		// it.
		m_data = m_dataStore.readPaper( m_pageId );
		postRead();
		}

	//

	public final OldDataStore getDataStore() { return m_dataStore; }

	public final int getPageId() { return m_pageId; }

	public final int getPageType() { return m_pageType; }

	protected final int getPageSize() { return m_dataStore.getPageSize(); }

	// -- Simple type protocols ---------------------------------------------

	public static int getUnsignedShort( byte[] data, int pos )
		{
		return ((data[pos++] & 255)<<8) + (data[pos] & 255);
		}

	public final int getUnsignedShort( int pos )
		{
		return ((m_data[pos++] & 255)<<8) + (m_data[pos] & 255);
		}

	public final void setUnsignedShort( int pos, int value )
		{
		m_data[pos  ] = (byte) (value>>>8);
		m_data[pos+1] = (byte) (value & 255);
		}

	//

	public final int getInt( int pos )
		{
		byte[]  data = m_data;
		// The first byte is left unmasked so its sign reaches bit 31, giving a signed big-endian
		// int.
		return   (((((data[pos++] << 8)
			         + (data[pos++] & 255)) << 8)
			         + (data[pos++] & 255)) << 8)
			         + (data[pos] & 255);
		}

	public final void setInt( int pos, int value )
		{
		m_data[pos  ] = (byte) (value>>>24);
		m_data[pos+1] = (byte) (value>>>16 & 255);
		m_data[pos+2] = (byte) (value>>>8  & 255);
		m_data[pos+3] = (byte) (value & 255);
		}

	protected final int getFreeSpace() { return m_data.length-m_reservePos; }

	//

	protected final void writeShortLength( int length )
		{
		// Lengths below 128 take one byte; longer ones, up to 32767, are stored complemented in
		// two bytes so the first byte is negative: 200 becomes ~200 = -201, bytes 0xFF 0x37.
		if ( length < 0x80 )
			writeByte( length );
		else
			writeShort( ~length );
		}


	protected final void writeShortLength( int pos, int length )
		{
		if ( length < 0x80 )
			m_data[pos] = (byte) length;
		else
			writeShort( m_data, pos, ~length );
		}


	public int readShortLength( int pos )
		{
		byte b;
		// A non-negative first byte is the length itself; otherwise the sign-extended pair is
		// complemented back: 0xFF 0x37 gives (-256+55) = -201, and ~(-201) = 200.
		if ( (b = m_data[pos]) >= 0 )
			return b;
		else
			return ~( (b << 8) + (m_data[pos+1] & 255) );
		}

	//

	protected void skipShortLength()
		{
		// A negative first byte marks the two-byte form, so one more byte is skipped.
		if ( m_data[m_pos++] < 0 ) m_pos++;
		}

	//

	protected static int getGrossLength( int netLength )
		{
		// Adds the prefix size that writeShortLength writes: 127 becomes 128, 128 becomes 130.
		return ( netLength<0x80 ) ? netLength+1 : netLength+2;
		}

	//

	public int compareTo( Object o )
		{
		// Orders pages by ascending page ID.
		return m_pageId - ( (OldPage) o).m_pageId;
		}


	}
