/*
 * Reads a data page that packs several length-prefixed buffers between HEADER_SIZE and
 * m_reservePos. Each buffer starts with an object id, and version buffers (id 0) come before
 * object buffers. The locate methods scan these buffers in order and record the bounds of the one
 * they stop at in m_beginPos and m_endPos. retrieve and retrieveCurrent read from those bounds, so
 * a locate call must come first. convertObjects walks every buffer on its own with a separate
 * reader.
 */
package com.fenvedex.conv1.store;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.type.OldTypeInfo;
import com.fenvedex.conv1.type.OldTypeManager;

public final class OldDataSinglePage extends OldPage implements OldDataPage {
    
    /**
     * Start of the located buffer, at its length prefix.
     */
    int m_beginPos;
    
    /**
     * Exclusive end of the located buffer: its start plus its stored length.
     */
    int m_endPos;
    
    /**
     * A constructor.
     */
    public OldDataSinglePage() {
    }
    
    /**
     * The stored length counts from the buffer start, so a buffer at 20 with length 30 ends at 50,
     * where the next buffer begins. It returns true on the first exact id match. Without a match,
     * the bounds are left at the scan's final position.
     */
    public boolean locateObjectBuffer(long objectId) {
        int pos = HEADER_SIZE, endPos = HEADER_SIZE; 
        for (; pos < m_reservePos; pos = endPos) {
            setPos(pos);
            endPos = pos + readShortLength();
            long oid = readCompressedULong2();
            if (oid >= objectId) {
                m_beginPos = pos;
                m_endPos = endPos;
                if (oid == objectId) {
                    return true;
                }
            }
        }
        m_beginPos = pos;
        m_endPos = endPos;
        return false;        
    }

    public void locateAtEnd() {
        m_beginPos = m_reservePos;
    }
    
    /**
     * The scan ends at the first non-zero object id, since version buffers come first. The first
     * buffer whose version is equal or greater is recorded, and the result says whether it was an
     * exact match.
     */
    public boolean locateVersionBuffer(int version) {
        int pos = HEADER_SIZE, endPos = HEADER_SIZE; 
        for (; pos < m_reservePos; pos = endPos) {
            setPos(pos);
            endPos = pos + readShortLength();
            // version buffers (object id 0) precede the object buffers
            if (0 != readCompressedULong2()) {
                break;
            }
            int i = readInt();
            if (i >= version) {
                m_beginPos = pos;
                m_endPos = endPos;
                return i == version;
            }
        }
        m_beginPos = pos;
        m_endPos = endPos;
        return false;        
    }
    
    /**
     * The length prefix is skipped, so the copy covers the id and the body up to m_endPos. The
     * page id is placed in front in 4 bytes.
     */
    public byte[] retrieve() {
        setPos(m_beginPos);
        skipShortLength();
        int size = m_endPos - getPos();
        byte[] tmp = new byte[4 + size];
        writeInt(tmp, 0, m_pageId);
        System.arraycopy(getData(), getPos(), tmp, 4, size);
        return tmp;
    }

    /**
     * Returns the page itself as the buffer, positioned at the length prefix of the located
     * buffer.
     */
    public OldBuffer retrieveCurrent() {
        setPos(m_beginPos);
        return this;
    }

    /**
     * Converts the buffer objects in the data page.
     */
    public void convertObjects(ConvertManager converter, OldTypeManager typeManager) {
        // A separate reader over the page data leaves the page's own position unchanged.
        OldBuffer buffer = new OldBuffer(m_data, 0);
        for (int pos = HEADER_SIZE; pos < m_reservePos;) {
            buffer.setPos(pos);
            // pos moves to the next buffer before the contents are read, so the loop still
            // advances however much conversion consumes.
            pos += buffer.readShortLength();
            long oid = buffer.readCompressedULong2();
            if (oid != 0L) {
                OldTypeInfo typeInfo = typeManager.getTypeInfo(buffer.readType());
                // A failing object is reported and skipped, so the rest of the page is still
                // converted.
                try {
                    converter.convertObject(oid, typeInfo, buffer);                    
                } catch (Exception e) {
                    System.out.println("Failed to convert object " + typeInfo.getClassName() + ":" + oid);
                    e.printStackTrace();
                }
            }
        }
    }
}
