/*
 * A page whose bytes 6 to 9 hold the id of the next page in a chain, with 0 ending the chain.
 * openNextPage follows that id through the data store.
 */
package com.fenvedex.conv1.store;

import java.util.Arrays;

/**
 * An OldLinkedPage object represents a page that refers to a next page.
 */
public class OldLinkedPage extends OldPage {
    
    static final int POS = 6;

    static final int NEXT_PAGE_ID_OFFSET = POS;

    /**
     * Header of 12 bytes: the base header, the next-page id at offset 6, and 2 more bytes.
     */
    protected final static int LINKED_HEADER_SIZE = POS + 6;

    /**
     * A constructor.
     */
    public OldLinkedPage() {
    }

    /**
     * Initialize the page for storing new content.
     */
    protected void init() {
        super.init();
        // Clears offsets 6 to 11, so a new page starts with next id 0, the end of the chain.
        Arrays.fill(m_data, POS, LINKED_HEADER_SIZE, (byte) 0);
    }
    
    public final int getNextPageId() {
        return getInt(NEXT_PAGE_ID_OFFSET);
    }

    public final void setNextPageId(int nextPageId) {
        setInt(NEXT_PAGE_ID_OFFSET, nextPageId);
    }

    public final OldLinkedPage openNextPage(boolean recoverable) {
        int nextPageId = getInt(NEXT_PAGE_ID_OFFSET);
        if (nextPageId == 0) {
            return null;
        }
        // Both branches read the page from the file, since openPage has no cache.
        if (recoverable) {
            return (OldLinkedPage) m_dataStore.openPage(nextPageId);
        } else {
            return (OldLinkedPage) m_dataStore
                    .openPageWithoutCache(nextPageId);
        }
    }

}
