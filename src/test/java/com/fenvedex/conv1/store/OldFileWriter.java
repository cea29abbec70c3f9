package com.fenvedex.conv1.store;

import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.common.OldObjectRef;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Test helper: writes small old-format (1.0) database files page by page, in the layouts that
 * conv1.store reads. Pages: 0 first page, 1 class manager, 2 data manager, 3 names B-tree, 4 object
 * mapper, 5 mapper data page, 6 class versions (and on), then data pages and continuation pages.
 */
public final class OldFileWriter {

    public static final int PAGE_SIZE = 1024;
    public static final String SIGNATURE = OldFirstPage.SIGNATURE;

    /** Class name to its info: super class name, object count, index info, versions (last first). */
    final Map<String, ClassEntry> m_classes = new LinkedHashMap<>();
    final TreeMap<Integer, byte[]> m_versions = new TreeMap<>();
    final Map<Integer, Integer> m_versionPages = new TreeMap<>();
    final List<long[]> m_objects = new ArrayList<>(); // oid, multi, mapped
    final List<byte[]> m_objectData = new ArrayList<>();
    final TreeMap<String, Long> m_roots = new TreeMap<>();
    int m_nextVersionId = 65;
    String m_signature = SIGNATURE;
    int m_pageSize = PAGE_SIZE;

    static final class ClassEntry {
        String m_superName;
        long m_objectCount;
        boolean m_indexInfo;
        List<Integer> m_versionIds = new ArrayList<>();
        List<String> m_fields = new ArrayList<>();
    }

    public void setSignature(String signature) {
        m_signature = signature;
    }

    public void setPageSize(int pageSize) {
        m_pageSize = pageSize;
    }

    /**
     * Declares a class; objectCount and indexInfo decide whether it holds entities.
     */
    public void addClass(String name, String superName, long objectCount, boolean indexInfo) {
        ClassEntry entry = new ClassEntry();
        entry.m_superName = superName;
        entry.m_objectCount = objectCount;
        entry.m_indexInfo = indexInfo;
        m_classes.put(name, entry);
    }

    /**
     * Adds a version of a declared class (the last one added is its last version) and returns its
     * type-id-and-dimension. Fields are "name:type", e.g. "age:int", "tags:java.util.ArrayList";
     * they are stored after the super class's fields, in that order. "name:type:transient" is
     * declared but not stored.
     */
    public int addVersion(String name, boolean isAbstract, String[] indexPaths, String... fields) {
        ClassEntry entry = m_classes.get(name);
        int versionId = m_nextVersionId++;
        entry.m_versionIds.add(0, versionId);
        ClassEntry superEntry = entry.m_superName == null ? null : m_classes.get(entry.m_superName);
        List<String> allFields = new ArrayList<>();
        if (superEntry != null) {
            allFields.addAll(superEntry.m_fields);
        }
        for (String field : fields) {
            allFields.add(field);
        }
        entry.m_fields = allFields;

        OldBuffer buffer = new OldBuffer(256);
        buffer.writeInt(versionId);
        buffer.writeInt(superEntry == null ? 0 : superEntry.m_versionIds.get(0));
        buffer.writeCompressedUInt(0);
        buffer.writeString(name);
        buffer.writeString(null);
        buffer.writeString(null);
        buffer.writeBoolean(isAbstract);
        buffer.writeBoolean(false);
        buffer.writeCompressedUInt(fields.length);
        for (String field : fields) {
            String[] parts = field.split(":");
            buffer.writeString(parts[0]);
            buffer.writeString(parts[1]);
            buffer.writeString(null);
            buffer.writeString(null);
            buffer.writeByte(parts.length > 2 ? 4 : 0);
            buffer.writeInt(isPrimitive(parts[1]) ? 0x0100 : 0);
            buffer.writeInt(0);
        }
        List<String> stored = new ArrayList<>();
        for (String field : allFields) {
            if (field.split(":").length == 2) {
                stored.add(field);
            }
        }
        buffer.writeCompressedUInt(stored.size()); // stored in field order
        for (String field : stored) {
            buffer.writeCompressedUInt(allFields.indexOf(field));
        }
        buffer.writeCompressedUInt(0);
        buffer.writeCompressedUInt(0);
        buffer.writeCompressedUInt(stored.size());
        for (String field : stored) {
            buffer.writeByte(jumpCode(field.split(":")[1]));
        }
        buffer.writeCompressedULong2(0);
        buffer.writeBoolean(false);
        buffer.writeCompressedUInt(indexPaths.length);
        for (String path : indexPaths) {
            buffer.writeString(path);
        }
        buffer.writeLong(0);
        m_versions.put(versionId, copy(buffer));
        return versionId << 4;
    }

    static boolean isPrimitive(String type) {
        return Arrays.asList("boolean", "byte", "char", "short", "int", "long", "float", "double")
                .contains(type);
    }

    static int jumpCode(String type) {
        switch (type) {
        case "boolean":
        case "byte":
            return 1;
        case "char":
        case "short":
            return 2;
        case "float":
            return 4;
        case "double":
            return 8;
        case "int":
            return -1;
        case "long":
            return -2;
        case "java.lang.String":
            return -3;
        default:
            return -4;
        }
    }

    /**
     * Adds an object whose content (type and fields) follows its id; multi puts it on its own
     * multi page, and an unmapped object is unknown to the object mapper.
     */
    public void addObject(long oid, int typeIdAndDim, OldBuffer fields, boolean multi, boolean mapped) {
        OldBuffer buffer = new OldBuffer(64);
        buffer.writeCompressedULong2(oid);
        writeType(buffer, typeIdAndDim);
        buffer.writeByteArray(fields.getData(), 0, fields.getPos());
        m_objects.add(new long[] {oid, multi ? 1 : 0, mapped ? 1 : 0});
        m_objectData.add(copy(buffer));
    }

    public void addRoot(String name, long oid) {
        m_roots.put(name, oid);
    }

    //
    // Element encodings
    //

    /**
     * A type-id-and-dimension: low 6 bits in the first byte, bit 6 set when 7-bit groups follow.
     */
    public static void writeType(OldBuffer buffer, int type) {
        if (type < 0x40) {
            buffer.writeByte(type);
        } else {
            buffer.writeByte(0x40 | type & 0x3F);
            buffer.encodeU7(type >>> 6);
        }
    }

    /** A plain element that refers to a stored object. */
    public static void writeRef(OldBuffer buffer, int type, long oid) {
        writeType(buffer, type);
        buffer.writeCompressedULong2(oid);
    }

    /** The start of an inline value of the type: its value follows. */
    public static void writeInline(OldBuffer buffer, int type) {
        int pos = buffer.getPos();
        writeType(buffer, type);
        buffer.getData()[pos] = (byte) ~buffer.getData()[pos];
    }

    /** A field value of the extended form that is only an object id. */
    public static void writeObjectId(OldBuffer buffer, long oid) {
        buffer.writeByte(0xFF);
        buffer.writeCompressedULong2(oid);
    }

    static byte[] copy(OldBuffer buffer) {
        byte[] result = new byte[buffer.getPos()];
        System.arraycopy(buffer.getData(), 0, result, 0, result.length);
        return result;
    }

    //
    // Pages
    //

    final List<byte[]> m_pages = new ArrayList<>();

    byte[] newPage(int type) {
        byte[] page = new byte[m_pageSize];
        page[0] = (byte) type;
        m_pages.add(page);
        return page;
    }

    static void setReservePos(byte[] page, int pos) {
        OldBuffer.writeShort(page, OldPage.RESERVE_POS_OFFSET, pos);
    }

    /**
     * Writes content from offset 16 of a multi page (length at 12) and on through continuation
     * pages of type 10, from their offset 12.
     */
    void writeMultiContent(byte[] page, byte[] content) {
        OldBuffer.writeInt(page, 12, content.length);
        int count = Math.min(content.length, m_pageSize - 16);
        System.arraycopy(content, 0, page, 16, count);
        byte[] previous = page;
        while (count < content.length) {
            byte[] next = newPage(OldPageTypes.LINKED_PAGE);
            OldBuffer.writeInt(previous, OldLinkedPage.NEXT_PAGE_ID_OFFSET, m_pages.size() - 1);
            int length = Math.min(content.length - count, m_pageSize - 12);
            System.arraycopy(content, count, next, 12, length);
            count += length;
            previous = next;
        }
    }

    /** Appends a length-prefixed buffer to a single data page; false when it does not fit. */
    boolean append(byte[] page, byte[] data) {
        int pos = OldPage.getUnsignedShort(page, OldPage.RESERVE_POS_OFFSET);
        int length = OldPage.getGrossLength(data.length);
        if (pos + length > m_pageSize) {
            return false;
        }
        if (length < 0x80) {
            page[pos] = (byte) length;
        } else {
            OldBuffer.writeShort(page, pos, ~length);
        }
        System.arraycopy(data, 0, page, pos + length - data.length, data.length);
        setReservePos(page, pos + length);
        return true;
    }

    public void write(File file) throws IOException {
        m_pages.clear();
        byte[] first = newPage(OldPageTypes.FIRST_PAGE);
        byte[] classManager = newPage(OldPageTypes.CLASS_MANAGER_PAGE);
        byte[] dataManager = newPage(OldPageTypes.BLOCK_MANAGER_PAGE);
        dataManager[OldBTreePage.KEY_TYPE_CODE_OFFSET] = 15;
        dataManager[OldBTreePage.VALUE_TYPE_CODE_OFFSET] = 16;
        setReservePos(dataManager, OldBTreePage.BTREE_HEADER_SIZE);
        byte[] names = newPage(OldPageTypes.BTREE_PAGE);
        names[OldBTreePage.KEY_TYPE_CODE_OFFSET] = 10;
        names[OldBTreePage.VALUE_TYPE_CODE_OFFSET] = 15;
        setReservePos(names, OldBTreePage.BTREE_HEADER_SIZE);
        byte[] mapper = newPage(OldPageTypes.MAPPER_PAGE);
        byte[] mapperData = newPage(OldPageTypes.MAPPER_DATA_PAGE);
        // Class versions (object id 0) in ascending order, from page 6 on
        byte[] versions = null;
        for (Map.Entry<Integer, byte[]> version : m_versions.entrySet()) {
            OldBuffer buffer = new OldBuffer(256);
            buffer.writeCompressedULong2(0);
            buffer.writeByteArray(version.getValue(), 0, version.getValue().length);
            if (versions == null || !append(versions, copy(buffer))) {
                versions = newPage(OldPageTypes.BLOCK_SINGLE_PAGE);
                setReservePos(versions, OldPage.HEADER_SIZE);
                append(versions, copy(buffer));
            }
            m_versionPages.put(version.getKey(), m_pages.size() - 1);
        }

        // Objects: single ones packed into type 8 pages, multi ones on their own type 9 pages
        TreeMap<Long, Integer> locations = new TreeMap<>();
        byte[] single = null;
        for (int i = 0; i < m_objects.size(); i++) {
            long[] object = m_objects.get(i);
            byte[] data = m_objectData.get(i);
            int pageId;
            if (object[1] == 1) {
                pageId = m_pages.size();
                writeMultiContent(newPage(OldPageTypes.BLOCK_MULTI_PAGE), data);
            } else {
                if (single == null || !append(single, data)) {
                    single = newPage(OldPageTypes.BLOCK_SINGLE_PAGE);
                    setReservePos(single, OldPage.HEADER_SIZE);
                    append(single, data);
                }
                pageId = m_pages.indexOf(single);
            }
            if (object[2] == 1) {
                locations.put(object[0], pageId);
            }
        }

        // Object mapper: one directory entry, one mapper data page of 8-byte ids
        OldBuffer.writeInt(mapper, OldMapperPage.ENTRY_COUNT_OFFSET, 1);
        OldBuffer.writeInt(mapper, OldMapperPage.MAPPER_HEADER_SIZE, 5);
        mapperData[OldMapperDataPage.OBJECT_ID_SIZE_OFFSET] = 8;
        mapperData[OldMapperDataPage.PAGE_ID_SIZE_OFFSET] = 4;
        int pos = OldMapperDataPage.MAPPER_DATA_HEADER_SIZE;
        for (Map.Entry<Long, Integer> location : locations.entrySet()) {
            OldBuffer.writeInt(mapperData, pos, (int) (location.getKey() >>> 32));
            OldBuffer.writeInt(mapperData, pos + 4, (int) (long) location.getKey());
            OldBuffer.writeInt(mapperData, pos + 8, location.getValue());
            pos += 12;
        }
        setReservePos(mapperData, pos);

        // Names: one leaf, entries sorted by name
        for (Map.Entry<String, Long> root : m_roots.entrySet()) {
            OldBuffer buffer = new OldBuffer(64);
            buffer.writeString(root.getKey());
            Integer pageId = locations.get(root.getValue());
            buffer.writeCompressedULong2(root.getValue());
            buffer.writeCompressedUInt2(pageId == null ? 0 : pageId);
            append(names, copy(buffer));
        }

        writeClassManager(classManager);

        // First page: signature with version text, page size, count, allocation bitmap
        int pageCount = m_pages.size();
        byte[] signature = m_signature.getBytes("ISO-8859-1");
        System.arraycopy(signature, 0, first, 28, signature.length);
        OldBuffer.writeInt(first, 44, m_pageSize);
        OldBuffer.writeInt(first, OldFirstPage.PAGE_COUNT_OFFSET, pageCount);
        OldBuffer.writeInt(first, OldFirstPage.FREE_OBJECT_ID_OFFSET + 4, 1000);
        OldBuffer.writeInt(first, OldFirstPage.BITMAP_REF_TABLE_OFFSET, 144);
        for (int i = 0; i < pageCount; i++) {
            first[144 + (i >>> 3)] |= 1 << (i & 7);
        }

        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] page : m_pages) {
                out.write(page);
            }
        }
    }

    void writeClassManager(byte[] page) {
        OldBuffer buffer = new OldBuffer(256);
        buffer.writeByte(0);
        buffer.writeInt(m_nextVersionId);
        buffer.writeInt(m_classes.size());
        buffer.writeInt(m_versions.size());
        for (ClassEntry entry : m_classes.values()) {
            buffer.writeLong(entry.m_objectCount);
        }
        for (Map.Entry<String, ClassEntry> classEntry : m_classes.entrySet()) {
            ClassEntry entry = classEntry.getValue();
            buffer.writeByte(1);
            buffer.writeString(classEntry.getKey());
            buffer.writeString(entry.m_superName == null ? "" : entry.m_superName);
            buffer.writeCompressedUInt(0);
            buffer.writeBoolean(false);
            OldObjectRef[] refs = new OldObjectRef[entry.m_versionIds.size()];
            for (int i = 0; i < refs.length; i++) {
                refs[i] = new OldObjectRef(entry.m_versionIds.get(i), m_versionPages.get(entry.m_versionIds.get(i)));
            }
            buffer.writeRefArray(refs);
            if (entry.m_indexInfo) {
                // A super index info with no child index
                buffer.writeByte(OldIndexManager.INDEX_SUPER);
                buffer.writeString(null);
                buffer.writeString(null);
                buffer.writeString(classEntry.getKey());
                buffer.writeCompressedUInt(0);
                buffer.writeString(classEntry.getKey());
                buffer.writeBoolean(false);
                buffer.writeCompressedUInt(0);
                buffer.writeCompressedUInt(0);
                buffer.writeCompressedUInt(0);
            } else {
                buffer.writeByte(OldIndexManager.INDEX_NONE);
            }
            buffer.writeInt(0);
        }
        writeMultiContent(page, copy(buffer));
    }

    /** The page image as written by the last write. */
    public byte[] getPage(int pageId) {
        return m_pages.get(pageId);
    }

    /** Writes the recovery file .$name$ beside the database file with one pending page image. */
    public static void writeRecovery(File file, int pageId, byte[] image) throws IOException {
        try (RandomAccessFile recovery = new RandomAccessFile(
                new File(file.getParentFile(), ".$" + file.getName() + "$"), "rw")) {
            recovery.writeInt(1);
            recovery.writeInt(pageId);
            recovery.write(image);
        }
    }
}
