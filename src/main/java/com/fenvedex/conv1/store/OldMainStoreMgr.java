/*
 * Opens a database for conversion and gives access to its classes, versions and objects. The
 * constructor opens the data store, then the fixed system pages, then creates the type manager.
 * Class versions are resolved through the class manager and fetched by the data manager. Objects
 * are fetched by id, or by root name via the object-name B-tree, whose value is an object
 * reference.
 */
package com.fenvedex.conv1.store;

import com.fenvedex.conv1.common.OldObjectRef;
import com.fenvedex.conv1.type.OldTypeManager;
import com.fenvedex.conv1.value.OldObjRefValue;
import com.fenvedex.conv1.value.OldStringValue;

public final class OldMainStoreMgr implements OldPageTypes {

    protected OldDataStore m_dataStore;

    OldTypeManager m_typeManager;

    public OldFirstPage m_firstPage;

    OldClassManagerPage m_classManager;

    OldMapperPage m_objectMapper;

    OldBTreePage m_objectNames;

    OldDataManagerPage m_dataManager;

    //
    // Constructor methods
    //

    public OldMapperPage getObjectMapper() {
        return m_objectMapper;
    }

    /**
     * Pages 1 to 4 are opened as the class manager, data manager, object names tree and object
     * mapper; the casts fail if those pages hold other types, and the file is then closed.
     */
    public OldMainStoreMgr(String fileName, String password,
            ClassLoader loader, boolean sync, boolean extendedField,
            boolean noReload) {

        m_dataStore = new OldDataStore(fileName, sync);

        try {
            m_firstPage = m_dataStore.getFirstPage();
            m_classManager = (OldClassManagerPage) m_dataStore
                    .openPageWithoutCache(CLASS_MANAGER_MAGIC_ID);
            m_dataManager = (OldDataManagerPage) m_dataStore
                    .openPageWithoutCache(BLOCK_MANAGER_MAGIC_ID);
            m_objectNames = (OldBTreePage) m_dataStore
                    .openPageWithoutCache(OBJECT_BTREE_MAGIC_ID);
            m_objectMapper = (OldMapperPage) m_dataStore
                    .openPageWithoutCache(OBJECT_MAPPER_MAGIC_ID);
            // Created after the system pages because it receives this manager. It is then handed
            // to the class manager.
            m_typeManager = new OldTypeManager(this, loader);
            m_classManager.setTypeManager(m_typeManager);
        } catch (RuntimeException e) {
            close();
            throw e;
        }
    }

    //
    // Version methods
    //

    public byte[] retrieveClassVersion(int typeCode) {
        int versionPageId = m_classManager.getVersionPageId(typeCode);
        // A version page id of 0 means no version is stored for the type code.
        if (versionPageId == 0) {
            return null;
        }
        return m_dataManager.retrieveVersion(typeCode, versionPageId);
    }

    public byte[] retrieveClassVersion(String className) {
        // An unknown class gives null; otherwise its last version is fetched.
        OldClassInfo classInfo = m_classManager.getClassInfo(className);
        if (classInfo == null) {
            return null;
        }
        return m_dataManager.retrieveVersion(
                classInfo.getLastVersionTypeId(),
                classInfo.getLastVersionPageId());
    }
    
    public int getClassVersionId(String className) {
        OldClassInfo classInfo = m_classManager.getClassInfo(className);
        if (classInfo == null) {
            return 0;
        }
        return classInfo.getLastVersionTypeId();
    }

    //
    // Data methods
    //

    public byte[] retrieveObject(long oid) {
        // Passes 0 as the page id, where the named lookup passes the page id taken from the
        // reference.
        return m_dataManager.retrieveObject(oid, 0, m_objectMapper, m_typeManager);
    }

    public byte[] retrieveObject(String name) {
        // The B-tree's own key delegate is reused as the search key by setting its value to the
        // name.
        OldStringValue keyDelegate = (OldStringValue) m_objectNames.getKeyDelegate();
        keyDelegate.set(name);
        OldObjRefValue value = (OldObjRefValue) m_objectNames.retrieveFirstValue(keyDelegate, true);
        // No root object has that name.
        if (value == null) {
            return null;
        }
        OldObjectRef ref = (OldObjectRef) value.get();
        return m_dataManager.retrieveObject(ref.getObjectId(), ref.getPageId(), m_objectMapper, m_typeManager);
    }

    public String[] getRootNames() {
        return m_objectNames.getAllStringKeys();
    }
    
    //
    // DataStore methods
    //

    public void close() {
        // Nulling the store makes a second close do nothing; getDataStore returns null afterwards.
        if (m_dataStore != null) {
            m_dataStore.close();
            m_dataStore = null;
        }
    }

    public OldTypeManager getTypeManager() {
        return m_typeManager;
    }

    public OldClassManagerPage getClassManager() {
        return m_classManager;
    }

    public OldDataStore getDataStore() {
        return m_dataStore;
    }
}
