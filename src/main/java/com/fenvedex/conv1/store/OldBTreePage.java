package com.fenvedex.conv1.store;

import com.fenvedex.conv1.value.OldStringValue;
import com.fenvedex.conv1.value.OldValue;

import java.util.ArrayList;

/**
 * B-Tree page (index or data leaf). The header stores the key and value
 * type codes and a flags byte (index page, unique).
 */
public class OldBTreePage extends OldLinkedPage
{
	protected static final int POS = 12;
	
	/**
	 * Header bytes: 12 is the key type code, 13 the value type code and 14 the flags (0x1 index
	 * page, 0x2 unique). Entries start at 15.
	 */
	static final int KEY_TYPE_CODE_OFFSET = 12;
	static final int VALUE_TYPE_CODE_OFFSET = 13;
	static final int BTREE_FLAGS_OFFSET = 14;
	protected static final int BTREE_HEADER_SIZE = 15;

	/**
	 * Parent BTreePage, set when this page is opened through findChildPage
	 */
	protected OldBTreePage m_parent;
	
	protected OldValue m_keyDelegate;
	protected OldValue m_valueDelegate;
	protected boolean m_isIndex;
	protected boolean m_isUnique;
	
	/**
	 * A fresh page is an empty, non-unique leaf, with the reserve position right after the 15-byte
	 * header.
	 */
	protected void init()
	{
		super.init();
		m_reservePos = BTREE_HEADER_SIZE;
		m_isUnique = false;
		m_isIndex = false;
		m_data[BTREE_FLAGS_OFFSET] = 0;
	}

	/**
	 * Delegates are rebuilt from the stored type codes before any entry is decoded.
	 */
	protected void postRead()
	{
		super.postRead();
		initKeyAndValueDelegates();
		byte flags = m_data[BTREE_FLAGS_OFFSET];
		m_isIndex = (flags & 1) != 0;
		m_isUnique = (flags & 2) != 0;
	}

	void initKeyAndValueDelegates()
	{
		m_keyDelegate = OldValue.constructValue(m_data[KEY_TYPE_CODE_OFFSET]);
		m_valueDelegate = OldValue.constructValue(m_data[VALUE_TYPE_CODE_OFFSET]);
	}

	/**
	 * Sets type of key and value new page is intended to key and contain
	 * @param keyDelegate - Value type representing key
	 * @param valueDelegate - Value type representing value 
	 */
	public void setKeyValueTypes(OldValue keyDelegate, OldValue valueDelegate)
	{
		// Each type code is stored as one byte, so it must fit in a byte.
		m_data[KEY_TYPE_CODE_OFFSET] = (byte)(keyDelegate.getTypeCode());
		m_keyDelegate = keyDelegate;
		m_data[VALUE_TYPE_CODE_OFFSET] = (byte)(valueDelegate.getTypeCode());
		m_valueDelegate = valueDelegate;
	}
	
	public final void setIndexPage(boolean isIndex)
	{
		m_isIndex = isIndex;
		if (isIndex)
		{
			m_data[BTREE_FLAGS_OFFSET] |= 1;
		}
		else
		{
			m_data[BTREE_FLAGS_OFFSET] &= ~1;
		}
	}

	public void setUnique(boolean isUnique)
	{
		m_isUnique = isUnique;
		if (isUnique)
		{
			m_data[BTREE_FLAGS_OFFSET] |= 2;
		}
		else
		{
			m_data[BTREE_FLAGS_OFFSET] &= ~2;
		}
	}

	public final OldValue getKeyDelegate()
	{
		return m_keyDelegate;
	}

	public final OldValue getValueDelegate()
	{
		return m_valueDelegate;
	}

	/**
	 * Finds and returns the first value whose key is equal to the supplied.
	 * @param valueKey - the key to look for
	 * @param mustFind - if true, null is returned when the exact key is not found
	 * @return the value associated with this key, if any.
	 */
	public Object retrieveFirstValue(OldValue valueKey, boolean mustFind)
	{
		// Index pages descend to the child that may hold the key; only leaves read values.
		if (m_isIndex)
		{
			OldBTreePage child = findChildPage(valueKey, null);
			return child.retrieveFirstValue(valueKey, mustFind);
		}
		else
		{
			OldBTreePage leaf = this;
			int pos = leaf.findKey(valueKey);
			// A negative result is the complement of the insertion point, e.g. -21 = ~20 means
			// offset 20.
			if (pos < 0)
			{
				pos = ~pos;
				// The key is past every entry of this leaf, so the search continues in the next
				// leaf. Returns null when there is none.
				if (pos >= m_reservePos)
				{
					leaf = (OldBTreePage)leaf.openNextPage(true);
					if (leaf == null)
					{
						return null;
					}
					return leaf.retrieveFirstValue(valueKey, mustFind);
				}
				// Without mustFind, the entry at the insertion point (the next greater key) is
				// used, and its key overwrites valueKey.
				if (mustFind)
				{
					return null;
				}
				leaf.m_pos = pos;
				leaf.skipShortLength();
				valueKey.readIndexKey(leaf);
			}
			// Returns the page's own value delegate instance, not a new object.
			m_valueDelegate.readIndexKey(leaf);
			return m_valueDelegate;
		}
	}

	public String[] getAllStringKeys()
	{
		// Assumes a string-keyed tree. It walks every leaf from the first data page and reuses one
		// key object for all entries.
		final OldStringValue valueKey = (OldStringValue)m_keyDelegate;
		ArrayList result = new ArrayList(64);
		OldBTreePage leaf = this.getFirstDataPage();
		do
		{
			int reservePos = leaf.m_reservePos;
			for (int pos=BTREE_HEADER_SIZE; pos<reservePos;)
			{
				leaf.m_pos = pos;
				// Each entry starts with its total length, so pos can move to the next entry
				// before the key is decoded.
				int len = leaf.readShortLength();
				pos += len;
				valueKey.readIndexKey(leaf);
				result.add(valueKey.get());
			}
		}
		while ((leaf=(OldBTreePage)leaf.openNextPage(true)) != null);
		return (String[])result.toArray(new String[result.size()]);
	}

	/**
	 * Returns the offset of the first entry equal to valueKey, or ~offset of the first greater
	 * entry, or ~m_reservePos if all keys are smaller. A null key finds the first entry if the
	 * page has one.
	 */
	int findKey(OldValue valueKey)
	{
		if (valueKey == null)
		{
			if (m_reservePos == BTREE_HEADER_SIZE)
			{
				return ~BTREE_HEADER_SIZE;
			}
			else
			{
				return BTREE_HEADER_SIZE;
			}
		}
		int reservePos = m_reservePos;
		// position of key 
		for (m_pos=BTREE_HEADER_SIZE; m_pos<reservePos;)
		{
			int startPos = m_pos;
			int nextPos = startPos + readShortLength();
			int compare;
			// Entries are ascending, so the first entry not below the key ends the scan.
			if ((compare = valueKey.compare(this)) <= 0)
			{
				if (compare == 0)
				{
					return startPos;
				}
				else
				{
					return ~startPos;
				}
			}
			m_pos = nextPos;
		}
		return ~reservePos;
	}

	protected final int findValue(OldValue valueKey, int startPos, OldValue searchValue)
	{
		m_pos = startPos;
		int endPos = startPos + readShortLength();
		valueKey.skipIndexKey(this);
		return searchValue.search(this, endPos);
	}
	
	/**
	 * Each entry begins with a compressed child page id. The scan stops at the end of the page, at
	 * the first entry whose key exceeds minKey, or at one equal to it when maxKey is null or below
	 * that entry. The chosen child gets m_parent set, and m_pos is left after its page id.
	 */
	protected final OldBTreePage findChildPage(OldValue minKey, OldValue maxKey)
	{
		int reservePos = m_reservePos;
		int startPos;
		int endPos;
		for (m_pos=BTREE_HEADER_SIZE;;)
		{
			startPos = m_pos;
			skipCompressedUNum2();
			if ((endPos = m_pos) >= reservePos)
			{
				break;
			}
			if (readByte() == 0)
			{
				if (minKey.compare(this) < 0)
				{
					break;
				}
			}
			else
			{
				int compare;
				if ((compare = minKey.compare(this)) <= 0)
				{
					if (compare < 0)
					{
						// ignore maxKey
						break;
					}
					if (maxKey == null || maxKey.compare(this) < 0)
					{
						break;
					}
				}
				else
				{
					m_valueDelegate.skipIndexKey(this);
				}
			}
		}
		m_pos = startPos;
		int pageId = readCompressedUInt2();
		OldBTreePage page = (OldBTreePage)m_dataStore.openPage(pageId);
		page.m_parent = this;
		m_pos = endPos;
		return page;
	}
	
    /**
     * Follows the first child at each index level down to a leaf, testing the flag byte rather
     * than m_isIndex.
     */
    public OldBTreePage getFirstDataPage()
	{
		if ((m_data[BTREE_FLAGS_OFFSET] & 1) == 0)
		{
			return this;
		}
		else
		{
			m_pos = BTREE_HEADER_SIZE;
			int pageId = readCompressedUInt2();
			OldBTreePage leaf = (OldBTreePage)m_dataStore.openPage(pageId);
			return leaf.getFirstDataPage();
		}
	}
	
	/**
	 * Copies the page content after the header and returns its length
	 */ 
	public final int copyDataTo(byte[] toArray)
	{
		// Entry bytes span [15, m_reservePos), and toArray must hold at least that many.
		int length = m_reservePos - BTREE_HEADER_SIZE;
		System.arraycopy(m_data, BTREE_HEADER_SIZE, toArray, 0, length);
		return length;
	}
	
	public interface KeySelector
	{
		public Boolean isValidKey();
	}
}
