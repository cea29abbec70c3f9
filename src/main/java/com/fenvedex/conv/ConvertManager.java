/*
 * Converts an old-format database file (first argument) into a new store (second argument) in
 * three passes: types, then objects, then named roots. It extends ClassLoader so that loading an
 * old class name builds a matching new runtime class on demand, with its superclass built first.
 * Objects are read page by page from the old data store, rewritten through one shared writer and
 * queued in an update collector, which is committed every 2048 pages and at the end of each pass.
 * Per-object converters call back into convertElement, writeRef, pushPath and popPath. The current
 * type, object id and field path are kept in fields so that missing targets can be logged and
 * counted as broken references.
 */
package com.fenvedex.conv;

import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.store.OldClassInfo;
import com.fenvedex.conv1.store.OldDataMultiPage;
import com.fenvedex.conv1.store.OldDataSinglePage;
import com.fenvedex.conv1.store.OldDataStore;
import com.fenvedex.conv1.store.OldMainStoreMgr;
import com.fenvedex.conv1.store.OldMapperPage;
import com.fenvedex.conv1.store.OldPage;
import com.fenvedex.conv1.store.OldPageTypes;
import com.fenvedex.conv1.type.OldTypeInfo;
import com.fenvedex.conv1.type.OldTypeManager;
import com.fenvedex.conv1.type.OldUserTypeInfo;
import com.fenvedex.o.ALS;
import com.fenvedex.o.CFG;
import com.fenvedex.o.EVC;
import com.fenvedex.o.HMP;
import com.fenvedex.o.HTI;
import com.fenvedex.o.IOM;
import com.fenvedex.o.JPE;
import com.fenvedex.o.LGR;
import com.fenvedex.o.MST;
import com.fenvedex.o.PRU;
import com.fenvedex.o.QRM;
import com.fenvedex.o.RFV;
import com.fenvedex.o.SCM;
import com.fenvedex.o.SLV;
import com.fenvedex.o.STV;
import com.fenvedex.o.TDF;
import com.fenvedex.o.TYD;
import com.fenvedex.o.TYM;
import com.fenvedex.o.TYW;
import com.fenvedex.o.UNI;
import com.fenvedex.o.VLS;
import com.fenvedex.spi.OType;

/**
 * This class runs the Converter.
 */
public final class ConvertManager extends ClassLoader {

    public static void main(String[] args) {
        // Accepts exactly two file arguments plus an optional third, which must be the literal
        // "verify". For example, "a b verify" runs, while "a b check" or a single argument prints
        // the usage line and exits with status 1.
        if (args.length < 2 || args.length > 3 ||
                (args.length == 3 && !"verify".equals(args[2]))) {
            System.err.println("Usage: java -jar Converter.jar <old-db-file> <new-db-file>");
            System.exit(1);
        }
        new ConvertManager().run(args);
    }

    OldMainStoreMgr m_oldStore;
    OldTypeManager m_oldTypeManager;
    /**
     * Classes built by findClass, keyed by type name, so a repeated lookup returns the same Class
     * instead of defining it again.
     */
    HMP m_cachedTypeMap = new HMP(19, 0.5f);
    MST m_newStore;
    TYM m_newTypeManager;

    HMP m_typeNameToIdMap = new HMP(101, 0.5f); // (String-> Integer)with small values

    /**
     * Filled lazily by getNewTypeId, so each old type id is resolved through its class name only
     * once.
     */
    IOM m_oldToNewTypeIdMap = new IOM(301, 0.5f);

    EVC m_updateCollector;

    /**
     * Largest object id passed to convertObject; run writes it into the new file's header.
     */
    long m_maxObjectId;

    /**
     * Shared by convertObject and convertRoots; each of them starts a fresh record on it before
     * writing.
     */
    TYW m_writer;  // Used in converters

    String m_currentTypeName;
    long m_currentObjectId;
    /**
     * Field-path segments maintained through pushPath and popPath while an object is converted;
     * getPath joins them for broken-reference messages.
     */
    ALS m_currentPathStack = new ALS(4);
    /**
     * Text key naming a type and field path, mapped to the number of broken references found
     * there.
     */
    HMP m_brokenRefMap = new HMP(11, 0.5f);

    final CFG m_config;
    final LGR m_logger;

    /**
     * Constructor.
     */
    public ConvertManager() {
        m_config = CFG.f(null);
        m_logger = m_config.i().b();
    }

    void run(final String[] args) {
        System.out.println("ObjectDB 1.0 -> 2.0 file conversion");
        final long start = System.currentTimeMillis();

        // The pass order matters: types must exist before objects are written, and
        // convertAllObjects creates the update collector that convertRoots then uses.
        m_oldStore = new OldMainStoreMgr(args[0], args[0], null, false, false, true);
        m_oldTypeManager = m_oldStore.getTypeManager();

        m_newStore = MST.ap(m_config, QRM.c, args[1], 2);
        final SCM schemaManager = new SCM(m_config, UNI.a, this);
        final TYM typeManager = new TYM(m_newStore, this, schemaManager, UNI.a, null, new JPE(m_config), false);
        m_newStore.aD(typeManager);
        m_newTypeManager = m_newStore.YG();
        m_writer = new TYW(m_newTypeManager, false);

        convertAllTypes();
        convertAllObjects();
        convertRoots();

        final TYD srm = m_newStore.Z4(0);
        // The object id is split into 32-bit halves. For example, 0x100000005 gives a low word of
        // 5 and a high word of 1.
        final int[] header = {22, (int) (m_maxObjectId & 0xFFFFFFFF),
                              23, (int) (m_maxObjectId >> 32)};
        m_newStore.Z3(null, true, null, null, header, srm.f(), true);

        m_newStore.Z6();
        m_oldStore.close();

        // Report conversion success and time
        final int time = (int)((System.currentTimeMillis() - start) / 1000);
        System.out.print("File has been converted successfully");
        System.out.println(" (Time: " + time + " seconds)");
        System.out.flush();

        if (!m_brokenRefMap.j()) {
            reportBrokenRefs();
        }
    }

    void commitUpdates() {
        // The finally block replaces the collector even if the write throws, so the next batch
        // always starts in a new collector.
        final VLS pageUpdates = m_updateCollector.g();
        try {
            m_newStore.YO(null, pageUpdates, -1L);
        }
        finally {
            pageUpdates.Zp();
            m_updateCollector.Zp();
            m_updateCollector = new EVC(m_config, m_newStore.Z7(), "Converter1_");
        }
    }

    void convertAllTypes() {
        // The first loop numbers the type names 1, 2, 3 ... in the order the old class manager
        // returns them. The second loop then loads each class through this loader, which reaches
        // findClass for any class the loader cannot already resolve.
        final OldClassInfo[] classInfos = m_oldStore.getClassManager().getAllClassInfo();

        final int count = classInfos.length;
        for (int i=0; i<count; i++) {
            final String typeName = classInfos[i].getClassName();
            m_typeNameToIdMap.u(typeName, i+1);
        }

        for (final OldClassInfo classInfo: classInfos) {
            final String typeName = classInfo.getClassName();
            try {
                final Class<?> clazz = this.loadClass(typeName);
                m_newTypeManager.R(clazz);
            }
            catch (final ClassNotFoundException e) {
                // A type that cannot be built stops the whole conversion.
                throw new RuntimeException("Cannot build class " + typeName);
            }
        }
    }

    @Override
    protected Class findClass(final String typeName) throws ClassNotFoundException {
        final Class clazz = (Class)m_cachedTypeMap.t(typeName);
        if (clazz != null) {
            return clazz;
        }
        final OldClassInfo classInfo = m_oldStore.getClassManager().getClassInfo(typeName);
        if (classInfo == null) {
            throw new ClassNotFoundException(typeName);
        }
        // Indexed fields are requested when the old class has stored objects or exclusive index
        // information.
        final boolean hasIndexedFields = classInfo.getObjectCount() > 0 ||
                classInfo.m_exclusiveIndexInfo != null;
        final int typeId = classInfo.getLastVersionTypeId();
        final OldUserTypeInfo typeInfo = (OldUserTypeInfo)m_oldTypeManager.getTypeInfo(typeId << 4, true);
        final TDF def = typeInfo.convertType(hasIndexedFields, this);
        if (def.u() != null) {
            // The superclass is loaded first so that it exists before the subclass is defined from
            // def.
            loadClass(def.u()); // Ensure super class is loaded
        }
        final Class newClass = m_newTypeManager.b(typeName, def, false);
        m_cachedTypeMap.u(typeName, newClass);
        m_newTypeManager.u().p(newClass, def);
        return newClass;
    }

    public TYM getNewTypeManager() {
        return m_newTypeManager;
    }

    public OType getNewType(final String typeName) {
        return m_newTypeManager.P(typeName);
    }

    /**
     * oldTypeId is ignored. The type is always read from the stored object itself, so the result
     * reflects the object's actual class.
     */
    int getNewObjectTypeId(final int oldTypeId, final long oid) {
        return getNewObjectTypeId(oid);
    }

    int getNewObjectTypeId(final long oid) {
        final OldBuffer buffer = retrieveOldObject(oid);
        if (buffer == null) {
            // A missing object yields type id 0, which writeRef writes as a null reference.
            // retrieveOldObject has already recorded it as broken.
            return 0;
        }
        final int oldTypeId = buffer.readType();
        return getNewTypeId(oldTypeId);
    }

    public int getNewTypeId(final int oldTypeId) {
        Integer result = (Integer) m_oldToNewTypeIdMap.s(oldTypeId);
        if (result == null) {
            final String typeName = m_oldTypeManager.getTypeInfo(oldTypeId).getClassName();
            result = m_newTypeManager.P(typeName).getId();
            m_oldToNewTypeIdMap.t(oldTypeId, result);
        }
        return result;
    }

    void convertAllObjects() {
        m_updateCollector = new EVC(m_config, m_newStore.Z7(), "Converter2_");
        final OldDataStore dataStore = m_oldStore.getDataStore();
        final int pageCount = dataStore.getPageCount();

        for (int pageId=1; pageId < pageCount; pageId++) {
            if (pageId > 0 && pageId % 0x800 == 0) {
                m_newStore.N(pageId / 2);
                commitUpdates();
            }
            if (dataStore.isAllocatedPageId(pageId)) {
                final OldPage pageMgr = dataStore.openPage(pageId);
                if (pageMgr != null) {
                    final int type = pageMgr.getPageType();
                    if (type == OldPageTypes.BLOCK_SINGLE_PAGE) {
                        ((OldDataSinglePage)pageMgr).convertObjects(this, m_oldTypeManager);
                    }
                    else if (type == OldPageTypes.BLOCK_MULTI_PAGE) {
                        ((OldDataMultiPage)pageMgr).convertObjects(this, m_oldTypeManager);
                    }
                }
            }
        }
        System.out.println(" " + pageCount / 1024 + "MB (total)");

        commitUpdates();
    }

    public void convertObject(final long oid, final OldTypeInfo oldTypeInfo, final OldBuffer buffer) {
        // Only user types are converted as top-level objects; other type infos are skipped
        // silently.
        if (!(oldTypeInfo instanceof OldUserTypeInfo)) {
            return;
        }
        // This context is quoted by collectBrokenReference for any missing target found while this
        // object is converted.
        m_currentTypeName = oldTypeInfo.getClassName();
        m_currentObjectId = oid;
        m_currentPathStack.d();
        m_maxObjectId = Math.max(oid, m_maxObjectId);

        final int newTypeId =
            getNewObjectTypeId(oldTypeInfo.getTypeIdAndDim(), oid);
        // A new record is started on the shared writer, followed by two zero values, before the
        // old object's fields are converted into it.
        m_writer.g(0); // Needed for fixing entity length
        m_writer.u(0);
        m_writer.u(0);
        oldTypeInfo.convertObject(buffer, true, this, m_writer);

        final OldMapperPage mapperMgr = m_oldStore.getObjectMapper();
        try {
            // An object that the old mapper cannot locate is logged as unexpected and its
            // converted data is not queued.
            mapperMgr.getLocation(oid);
        }
        catch (RuntimeException e) {
            final StringBuffer sb = new StringBuffer(64);
            sb.append("Unexpected object ");
            sb.append(m_currentTypeName);
            sb.append('#').append(m_currentObjectId);
            m_logger.e(sb.toString());
            return;
        }
        final PRU pu = new PRU(1,
                               new SLV(oid), 1L, m_writer.s());
        m_updateCollector.e(newTypeId, pu, false);
    }

    public void convertElement(final OldBuffer buffer,
                               final boolean extended,
                               final TYW writer) {
        // In extended mode the field header is read first. A value of 0 means a null reference,
        // and a negative value means a bare object id whose type comes from the stored object. A
        // positive value falls through to the type-byte path below.
        if (extended) {
            final int oidBytes = buffer.analyzeFieldHeader();
            if (oidBytes == 0) {
                writer.u(0); // Zero oid
                return;
            }
            else if (oidBytes < 0) {
                final long objectId = buffer.readCompressedULong2();
                writeRef(getNewObjectTypeId(objectId), objectId, writer);
                return;
            }
        }
        int oldTypeId, typeHeader;
        // A type byte of 0 is null, a positive one introduces a typed reference followed by an
        // object id, and a negative one marks an embedded value. For example, -3 gives type ~(-3)
        // = 2, and that value is converted inline.
        if ((typeHeader = buffer.readByte()) >= 0) {
            if (typeHeader == 0) {
                writer.u(0); // Zero object typeId
            }
            else {
                oldTypeId = buffer.readType(typeHeader);
                final long objectId = buffer.readCompressedULong2();
                writeRef(getNewObjectTypeId(oldTypeId, objectId), objectId, writer);
            }
        }
        else {
            oldTypeId = buffer.readType(~typeHeader);
            final OldTypeInfo typeInfo = m_oldTypeManager.getTypeInfo(oldTypeId);
            typeInfo.convertObject(buffer, false, this, writer);
        }
    }

    void writeRef(final int newTypeId, final long oid, final TYW writer) {
        if (newTypeId == 0) {
            writer.u(0);
            return;
        }
        else {
            // Entity targets are written as references. Non-entity targets are re-read from the
            // old store and written inline in place of the reference.
            if (m_newTypeManager.x(newTypeId).isEntity()) {
                RFV.Zv(newTypeId, new SLV(oid), writer);
                return;
            }
            else {
                final OldBuffer buffer = retrieveOldObject(oid);
                final int oldTypeId = buffer.readType();
                final OldTypeInfo oldTypeInfo = m_oldTypeManager.getTypeInfo(oldTypeId);
                oldTypeInfo.convertObject(buffer, false, this, writer);
            }
        }
    }

    OldBuffer retrieveOldObject(final long oid) {
        byte[] rawData = null;
        try {
            rawData = m_oldStore.retrieveObject(oid);
        }
        catch (RuntimeException e) {
            // Broken reference
        }

        if (rawData != null) {
            // After a 4-byte offset the stored data begins with its own object id. A different id
            // means the lookup returned the wrong record, and conversion stops.
            final OldBuffer buffer = new OldBuffer(rawData, 4);
            final long oid2 = buffer.readCompressedULong2();
            if (oid2 != oid) {
                throw new RuntimeException("Unexpected object ID expected: " + oid + ", actual: " + oid2);
            }
            return buffer;
        }
        collectBrokenReference(oid);
        return null;
    }

    void convertRoots() {
        final String[] rootNames = m_oldStore.getRootNames();
        for (final String rootName: rootNames) {
            // Each root is written as a reference keyed by its name, queued with type id -2, and
            // committed together after the loop.
            final byte[] rawData = m_oldStore.retrieveObject(rootName);
            final OldBuffer buffer = new OldBuffer(rawData, 4);
            final long oid = buffer.readCompressedULong2();
            final int oldTypeId = buffer.readType();
            final int newTypeId = getNewTypeId(oldTypeId);
            m_writer.g(0); // Needed for fixing entity length
            RFV.Zv(newTypeId, new SLV(oid), m_writer);
            final PRU pu = new PRU(1,
                                   new STV(rootName), 0L, m_writer.s());
            m_updateCollector.e(-2, pu, false);
        }
        commitUpdates();
    }

    public void pushPath(final String path) {
        m_currentPathStack.p(path);
    }

    public void popPath() {
        m_currentPathStack.r();
    }

    String getPath() {
        final StringBuffer sb = new StringBuffer(32);
        final int level = m_currentPathStack.j();
        for (int i=0; i<level; i++) {
            final String path = (String)m_currentPathStack.g(i);
            // A segment starting with '#' is appended without a dot. For example, ["items", "#3",
            // "name"] becomes "items#3.name".
            if (i > 0 && path.charAt(0) != '#' ) {
                sb.append('.');
            }
            sb.append(path);
        }
        return sb.toString();
    }

    void collectBrokenReference(final long oid) {
        // Broken references are counted once per type and field, e.g. Type A, field
        // "items#3.name". Each one is also logged separately with the source object id and the
        // missing target id.
        final StringBuffer sb = new StringBuffer(64);
        sb.append("Type ").append(m_currentTypeName);
        final String path = getPath();
        sb.append(", field \"").append(path).append("\"");
        final String key = sb.toString();
        final Integer oldCount = (Integer)m_brokenRefMap.t(key);
        final Integer count = oldCount == null ? 1: oldCount + 1;
        m_brokenRefMap.u(key, count);

        final StringBuffer sb2 = new StringBuffer(64);
        sb2.append("Broken ref: ");
        sb2.append(path).append('@');
        sb2.append(m_currentTypeName);
        sb2.append('#').append(m_currentObjectId);
        sb2.append(" -> ").append(oid);
        m_logger.e(sb2.toString());
    }

    void reportBrokenRefs() {
        System.out.println("Broken references have been found:");
        final HTI it = new HTI(m_brokenRefMap);
        HMP.f p;
        while ((p = (HMP.f)(Object)it.a()) != null) {
            final int count = ((Integer)p._d).intValue();
            final StringBuffer sb = new StringBuffer(64);
            sb.append("  ").append((Object)p._b);
            sb.append(" -> ").append(count).append(" broken reference");
            // The plural "s" is added for every count other than 1.
            sb.append(count == 1 ? "": "s");
            System.out.println(sb.toString());
        }
        System.out.println("More information can be found in the log");
        System.out.flush();
    }

}
