package com.fenvedex.conv1.store;

import com.fenvedex.conv1.common.OldBuffer;

/**
 * The OldDataPage interface represents a data page. The data page can be a
 * single data pages, multiple data pages, or linked pages.
 */
public interface OldDataPage {
    
    /**
     * Each locate method positions the page on a buffer and returns whether an exact match was
     * found.
     */
    boolean locateObjectBuffer(long oid);

    void locateAtEnd();

    boolean locateVersionBuffer(int version);

    byte[] retrieve();
    
    OldBuffer retrieveCurrent();    
}
