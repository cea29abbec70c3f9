/*
 * Page 0: header fields at fixed offsets plus the page allocation bitmap. postRead reads the page
 * count, rejects versions outside 1.x, and reads the free object id and transaction count. The
 * three time fields are read only when first requested. isAllocatedPageId reads the bitmap through
 * a level table at offset 136.
 */
package com.fenvedex.conv1.store;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class OldFirstPage extends OldMultiPage {

    static final int VERSION_OFFSET = 38;

    static final int PAGE_COUNT_OFFSET = 48;

    static final int LAST_MODIFIED_OFFSET = 56;

    static final int LAST_GC_OFFSET = 64;

    static final int LAST_REORGANIZATION_OFFSET = 72;

    static final int FREE_OBJECT_ID_OFFSET = 80;

    static final int DELETED_COUNT_OFFSET = 88;

    static final int TRANSACTION_COUNT_OFFSET = 96;

    static final int BITMAP_REF_TABLE_OFFSET = 136;

    static final String SIGNATURE = "OBJECTDB X  1.00";

    int m_pageCount;

    long m_lastModifiedTime;

    long m_garbageCollectionTime;

    long m_reorganizationTime;

    long m_freeObjectId;

    long m_transactionCount;

    /**
     * Reads 16 bytes at offset 28 and accepts the file when the first 10 characters match
     * SIGNATURE. Both an I/O error and a mismatch end in the same exception.
     */
    static void checkSignature(RandomAccessFile dbFile) {
        try {
            byte[] buffer = new byte[SIGNATURE.length()];
            dbFile.seek(28);
            dbFile.readFully(buffer);
            String signature = new String(buffer);
            if (signature.regionMatches(0, SIGNATURE, 0, 10)) {
                return;
            }
        } catch (IOException e) {
        }
        throw new RuntimeException("Bad ODB file format");
    }

    protected void postRead() {
        super.postRead();
        m_pageCount = getInt(PAGE_COUNT_OFFSET);
        float version = getFileVersion();
        // The accepted range is from 1.0 up to, but not including, 2.0. An unparsable version
        // yields 0 and is rejected.
        if (version < 1.0F || version >= 2.0F) {
            throw new RuntimeException("Invalid ODB file version");
        }
        m_pos = FREE_OBJECT_ID_OFFSET;
        m_freeObjectId = readLong();
        m_pos = DELETED_COUNT_OFFSET;
        // the deleted count is read but not used
        readLong();
        m_pos = TRANSACTION_COUNT_OFFSET;
        m_transactionCount = readLong();
    }

    float getFileVersion() {
        try {
            // The version is six bytes of text at offset 38 parsed as a float.
            String s = new String(m_data, VERSION_OFFSET, 6);
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
        }
        return 0F;
    }

    long getLastModifiedTime() {
        // Zero means the times are not loaded yet, so a stored zero time is read again on every
        // call.
        if (m_lastModifiedTime == 0) {
            readTimes();
        }
        return m_lastModifiedTime;
    }

    long getGarbageCollectionTime() {
        if (m_lastModifiedTime == 0) {
            readTimes();
        }
        return m_garbageCollectionTime;
    }

    long getReorganizationTime() {
        if (m_lastModifiedTime == 0) {
            readTimes();
        }
        return m_reorganizationTime;
    }
    
    public long getTransactionCount() {
        return m_transactionCount;
    }

    void readTimes() {        
        m_pos = LAST_MODIFIED_OFFSET;
        m_lastModifiedTime = readLong();        
        m_pos = LAST_GC_OFFSET;
        m_garbageCollectionTime = readLong();        
        m_pos = LAST_REORGANIZATION_OFFSET;
        m_reorganizationTime = readLong();
    }

    public long getNextObjectId() {        
        return m_freeObjectId;        
    }

    int getPageCount() {
        return m_pageCount;
    }

    boolean isAllocatedPageId(int pageId) {
        // Page 10 maps to bitmap byte 1 (10 >>> 3), bit 2 (10 & 7).
        return (getFullNode(0, pageId >>> 3) >>> (pageId & 7) & 1) != 0;
    }

    int getFullNode(int level, int offset) {        
        // The int at 136 + 4 × level gives the bitmap start for that level. offset is added to it
        // to locate the byte.
        return getExtByte(getInt(BITMAP_REF_TABLE_OFFSET + (level << 2)) + offset);        
    }
}
