/*
 * Reads and writes the field index definitions stored with class metadata. constructFromBuffer
 * reads a leading code byte, creates the matching IndexInfo subtype, and lets it read its own
 * fields. Array and super-class definitions contain child definitions, read recursively through
 * the same method. Each writeIntoBuffer writes the code and fields in the order the matching
 * readFromBuffer reads them, so the two must change together.
 */
package com.fenvedex.conv1.store;

import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.value.OldValue;

import java.util.HashMap;
import java.util.Iterator;

public final class OldIndexManager {

    public final static int INDEX_VALUE = 1;

    public final static int INDEX_ARRAY = 2;

    public final static int INDEX_SUPER = 3;

    /**
     * Marks an absent definition: constructFromBuffer returns null and reads nothing more.
     */
    public final static int INDEX_NONE = 8;

    final static int UPDATE_ADD = 1;

    final static int UPDATE_REMOVE = 2;

    final static int UPDATE_REBUILD = 3;

    /**
     * A constructor.
     */
    public OldIndexManager() {
    }

    /**
     * Consumes the code byte before the subtype reads its fields. Any code other than the four
     * listed throws.
     */
    public static IndexInfo constructFromBuffer(OldBuffer buffer, OldClassInfo classInfo) {
        IndexInfo info;
        switch (buffer.readByte()) {
        case INDEX_VALUE:
            info = new ValueIndexInfo(classInfo);
            break;
        case INDEX_ARRAY:
            info = new ArrayIndexInfo(classInfo);
            break;
        case INDEX_SUPER:
            info = new SuperIndexInfo(classInfo);
            break;
        case INDEX_NONE:
            return null;
        default:
            throw new RuntimeException("Internal Exception");
        }
        info.readFromBuffer(buffer);
        return info;
    }

    //
    // Class IndexInfo
    //
    /**
     * An IndexInfo is used as a container for information about field based
     * index.
     */
    public static abstract class IndexInfo {
        public String m_fullPath;
        String m_fieldName;
        String m_className;
        protected OldClassInfo m_classInfo;        
        
        /**
         * m_className starts as the owning class's name, but readFromBuffer replaces it with the
         * stored name.
         */
        IndexInfo(OldClassInfo classInfo) {
            m_classInfo = classInfo;
            m_className = classInfo.getClassName();
        }

        /**
         * Returns the index type.
         */
        public abstract int getCode();

        /**
         * Store the content of the index definition into a buffer.
         */
        void writeIntoBuffer(OldBuffer buffer) {
            // Common layout: code byte, full path, field name, class name, then one reserved
            // value.
            buffer.writeByte(getCode());
            buffer.writeString(m_fullPath);
            buffer.writeString(m_fieldName);
            buffer.writeString(m_className);
            buffer.writeCompressedUInt(0); // Reserved
        }

        /**
         * Constructs an index definition out of the given buffer.
         */
        void readFromBuffer(OldBuffer buffer) {
            m_fullPath = buffer.readString();
            m_fieldName = buffer.readString();
            m_className = buffer.readString();
            // The reserved value written as compressed 0 is skipped as a single byte.
            buffer.skip(1); // Reserved
        }
        
    }

    //
    // Concrete IndexInfo Classes
    //
    /**
     * The ValueIndexInfo is used as a container for value based index
     * information.
     */
    public final static class ValueIndexInfo extends IndexInfo {

        public int getCode() {
            return INDEX_VALUE;}

        /**
         * Type code of the indexed values; readFromBuffer builds m_keyValue from it.
         */
        int m_typeCode;

        /**
         * Page id of the index root, stored as a 4-byte int.
         */
        int m_indexRootId;

        OldValue m_keyValue;

        long m_oldObjectCount;        

        /**
         * A constructor.
         */
        ValueIndexInfo(OldClassInfo classInfo) {
            super(classInfo);
        }

        void writeIntoBuffer(OldBuffer buffer) {
            super.writeIntoBuffer(buffer);
            buffer.writeByte((byte) m_typeCode);
            buffer.writeInt(m_indexRootId);
            buffer.writeLong(m_oldObjectCount);
            // Two reserved values, matched by the two bytes skipped in readFromBuffer.
            buffer.writeCompressedUInt(0);
            buffer.writeCompressedUInt(0);
        }

        void readFromBuffer(OldBuffer buffer) {
            super.readFromBuffer(buffer);
            m_typeCode = buffer.readByte();
            m_indexRootId = buffer.readInt();
            m_oldObjectCount = buffer.readLong();
            // The key value is built only on read; writeIntoBuffer does not store it.
            m_keyValue = OldValue.constructValue(m_typeCode);
            buffer.skip(2);
        }        
    }

    /**
     * The ArrayIndexInfo is used as a container for array field index
     * information.
     */
    public static class ArrayIndexInfo extends IndexInfo {

        public int getCode() {
            return INDEX_ARRAY;
        }

        String m_elementType;

        boolean m_isPrimitive;

        /**
         * Nested definition for the array elements, read recursively. It is null when the stored
         * child code was INDEX_NONE.
         */
        public IndexInfo m_childIndex;

        /**
         * A constructor.
         */
        public ArrayIndexInfo(OldClassInfo classInfo) {
            super(classInfo);
        }

        /**
         * Store the content of the index definition into a buffer.
         */
        void writeIntoBuffer(OldBuffer buffer) {
            super.writeIntoBuffer(buffer);
            buffer.writeString(m_elementType);
            buffer.writeBoolean(m_isPrimitive);
            // The child is written whole before the reserved values, so on reading they follow the
            // entire nested definition.
            m_childIndex.writeIntoBuffer(buffer);
            buffer.writeCompressedUInt(0); // Reserved
            buffer.writeCompressedUInt(0); // Reserved
        }

        void readFromBuffer(OldBuffer buffer) {
            super.readFromBuffer(buffer);
            m_elementType = buffer.readString();
            m_isPrimitive = buffer.readBoolean();
            m_childIndex = constructFromBuffer(buffer, m_classInfo);
            buffer.skip(2); // Reserved
        }
    }

    /**
     * The SuperIndexInfo is used as a container for super-class field index
     * information, holding the child index definitions by field name.
     */
    public static class SuperIndexInfo extends IndexInfo {

        public int getCode() {
            return INDEX_SUPER;}

        String m_type;

        /**
         * Child definitions keyed by field name; with duplicate names, the last one read wins.
         */
        public HashMap m_indexMap;

        boolean m_isEmbedded;

        /**
         * A constructor.
         */
        SuperIndexInfo(OldClassInfo classInfo) {
            super(classInfo);
        }

        /**
         * Store the content of the index definition into a buffer.
         */
        void writeIntoBuffer(OldBuffer buffer) {
            super.writeIntoBuffer(buffer);
            buffer.writeString(m_type);
            buffer.writeBoolean(m_isEmbedded);
            // Writes the count, then the children in map iteration order. Reading rebuilds the map
            // by name, so order does not matter.
            buffer.writeCompressedUInt(m_indexMap.size());
            Iterator it = m_indexMap.values().iterator();
            while (it.hasNext()) {
                IndexInfo indexInfo = (IndexInfo) it.next();
                indexInfo.writeIntoBuffer(buffer);
            }
            buffer.writeCompressedUInt(0); // Reserved
            buffer.writeCompressedUInt(0); // Reserved
        }

        void readFromBuffer(OldBuffer buffer) {
            super.readFromBuffer(buffer);
            m_type = buffer.readString();
            m_isEmbedded = buffer.readBoolean();
            int n = buffer.readCompressedUInt();
            // Sized at 2n + 1 for n children, for example 7 for 3.
            HashMap indexMap = new HashMap(2*n + 1);
            while (n-- > 0) {
                IndexInfo indexInfo = constructFromBuffer(buffer, m_classInfo);
                indexMap.put(indexInfo.m_fieldName, indexInfo);
            }            
            m_indexMap = indexMap;
            buffer.skip(2); // Reserved
        }
    }
}
