/*
 * Reads a data page whose whole content is one buffer: either an object buffer, or a class version
 * buffer marked by object id 0 and followed by a version int. The locate methods only compare
 * against that single buffer. retrieve and convertObjects share one layout, in which the content
 * is prefixed by the 4-byte page id.
 */
package com.fenvedex.conv1.store;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.type.OldTypeInfo;
import com.fenvedex.conv1.type.OldTypeManager;

/**
 * An OldDataMultiPage object represents a multiple pages that keeps only one
 * buffer.
 */
public final class OldDataMultiPage extends OldMultiPage implements OldDataPage {

    /**
     * A constructor.
     */
    public OldDataMultiPage() {
    }


    /**
     * The object id is read from position 16. The result is true only on an exact match, because
     * the page holds no other buffer to search.
     */
    public boolean locateObjectBuffer(long objectId) {
        setPos(16);
        return objectId == readCompressedULong2();
    }

    public void locateAtEnd() {
    }
    
    public boolean locateVersionBuffer(int version) {
        setPos(16);
        return 0 == readCompressedULong2() && version == readInt();
    }

    /**
     * The result is the page id in 4 bytes followed by the content, so 100 bytes of content give a
     * 104-byte array. convertObjects reads it from offset 4 for that reason.
     */
    public byte[] retrieve() {
        byte[] buffer = getContent();
        byte[] extendedBuffer = new byte[buffer.length + 4];
        writeInt(extendedBuffer, 0, m_pageId);
        System.arraycopy(buffer, 0, extendedBuffer, 4, buffer.length);
        return extendedBuffer;
    }

    public OldBuffer retrieveCurrent() {
        return new OldBuffer(getContent(), 0);
    }

    /**
     * Converts the buffer objects in the data page.
     */
    public void convertObjects(ConvertManager converter,
            OldTypeManager typeManager) {
        // skip the page id prefix written by retrieve()
        OldBuffer buffer = new OldBuffer(retrieve(), 4);
        long objectId = buffer.readCompressedULong2();
        // Id 0 marks a class version buffer, which has no object to convert.
        if (objectId != 0L) {
            OldTypeInfo type = typeManager.getTypeInfo(buffer.readType());
            converter.convertObject(objectId, type, buffer);
        }
    }
}
