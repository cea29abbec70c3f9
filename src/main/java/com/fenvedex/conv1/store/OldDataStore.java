/*
 * Opens an existing database file for conversion, replays page images left in a recovery file, and
 * reads pages by id into typed page objects. The constructor sets up the file references and then
 * calls open. open checks for a lock, checks the signature, reads and validates the page size,
 * allocates the scratch page, replays recovery, and finally reads page 0 as the first page. The
 * first byte of every page selects the page class. getNextPage scans allocated pages in order for
 * requested types.
 */
package com.fenvedex.conv1.store;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class OldDataStore implements OldPageTypes {

    static final int PAGE_SIZE = 1024;

    static final int INITIAL_PAGES = 10;

    static final int MIN_PAGE_SIZE = 512;

    static final int MAX_PAGE_SIZE = 64 * 1024;

    /**
     * 10 pages of 1024 bytes, that is 10240 bytes.
     */
    public static final int INITIAL_VOLUME_SIZE = INITIAL_PAGES * PAGE_SIZE;

    File m_dbFile;

    RandomAccessFile m_dbRandomFile;

    File m_recoveryFile;

    RandomAccessFile m_recoveryRandomFile;

    OldFirstPage m_firstPage;

    /**
     * Read from the file header and accepted only from 512 to 65536 bytes. Every page offset and
     * page array uses it.
     */
    int m_pageSize;
    
    /**
     * A page-sized scratch array reused for each recovery image. It is allocated only once the
     * page size is known.
     */
    public byte[] m_globalPaper;

    /**
     * Enabled when the system property is "true". Recovery then syncs the file after replaying
     * pages.
     */
    boolean m_sync = Boolean.getBoolean("com.fenvedex.sync");

    /**
     * When set, no recovery file is opened and no recovery is replayed.
     */
    boolean m_noRecoveryFile = Boolean.getBoolean("com.fenvedex.store.no-recovery");  

    //
    // Constructor methods
    //

    public OldDataStore(String fileName, boolean backup) {
        // The recovery file is opened before the database's existence is checked, so it can exist
        // even when the database does not.
        initFiles(fileName);
        try {
            if (m_dbFile.exists()) {
                open();
            } else {
                throw new RuntimeException("Database is not found");
            }
        } catch (RuntimeException e) {
            // Releases the files; the empty recovery file made for a missing database is removed.
            close();
            // An empty recovery file created for a missing database is removed. A non-empty one is
            // kept because it may hold pages to replay.
            if (!m_dbFile.exists() && m_recoveryFile != null && m_recoveryFile.length() == 0) {
                m_recoveryFile.delete();
            }
            throw e;
        }
    }

    /**
     * Initalizes the main file and, unless disabled, the recovery file.
     * @param fileName
     */
    void initFiles(String fileName) {
        m_dbFile = new File(fileName);
        if (!m_noRecoveryFile) {
            initRecoveryFile();
        }
    }

    /**
     * Opens the recovery file, in the configured recovery path or next to
     * the database file.
     */
    void initRecoveryFile() {
        String recoveryPath = System
                .getProperty("com.fenvedex.recovery.path");
        if (recoveryPath == null) {
            recoveryPath = m_dbFile.getParent();
        }        
        // For a database "data.odb" the recovery file is ".$data.odb$".
        m_recoveryFile = new File(recoveryPath, ".$" + m_dbFile.getName() + "$");
        try {
            // Mode "rw" creates the file if needed. On failure the parent directories are created
            // and the open is retried once, and a second failure reports the first error.
            m_recoveryRandomFile = new RandomAccessFile(m_recoveryFile, "rw");
        } catch (IOException e) {
        	try {
				m_recoveryFile.getParentFile().mkdirs();	// create the parent directory
	            m_recoveryRandomFile = new RandomAccessFile(m_recoveryFile, "rw");
			} catch (IOException e1) {
	            throw new RuntimeException("Failed to create database recovery file", e);
			}
        }
    }

    void initVariables() {
        m_globalPaper = new byte[m_pageSize];
    }

    void open() {
        try {
            // Access the old ODB file in order to lock it.
            File oldFile = new File(m_dbFile.getAbsolutePath() + "$tmp");
            // If the rename round trip fails but a directory with the temporary name can be
            // created and removed, the file is treated as locked. If the directory cannot be
            // written either, opening goes on.
            if (!(m_dbFile.renameTo(oldFile) && oldFile.renameTo(m_dbFile))) {
                // renaming failed although the directory is writable
                if (oldFile.mkdirs() && oldFile.delete()) {
                    throw new RuntimeException(
                            "Database is locked by another user");
                }
            }

            int pageSize;
            m_dbRandomFile = new RandomAccessFile(m_dbFile, "rw");
            OldFirstPage.checkSignature(m_dbRandomFile);
            // checkSignature leaves the file pointer after the 16 signature bytes read from offset
            // 28, so the page size is the int at offset 44.
            m_pageSize = pageSize = m_dbRandomFile.readInt();
            if (pageSize < MIN_PAGE_SIZE || pageSize > MAX_PAGE_SIZE) {
                throw new RuntimeException("Bad format for ODB file");
            }
            // Must come before recovery, which reads each image into m_globalPaper.
            initVariables();
            if (!m_noRecoveryFile) {
            	recoverFromFailure();
            }

            // Page 0 is read after recovery, so it reflects any replayed pages.
            m_firstPage = (OldFirstPage)openPageWithoutCache(0);
        } catch (IOException e) {
            throw new RuntimeException("Failed to open database file", e);
        }
    }

    /**
     * Either file may still be null when opening failed early.
     */
    public void close() {
        try {
            if (m_dbRandomFile != null) {
                m_dbRandomFile.close();
            }
            if (m_recoveryRandomFile != null) {
                m_recoveryRandomFile.close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public OldFirstPage getFirstPage() {
        return m_firstPage;
    }

    public int getPageSize() {
        return m_pageSize;
    }

    public float getFileVersion() {
        return m_firstPage.getFileVersion();
    }

    public int getPageCount() {
        return m_firstPage.getPageCount();
    }

    //
    // OldPage operations
    //

    public OldPage openPage(int pageId) {
        // no page cache: every page is read from the file
        return openPageWithoutCache(pageId);
    }

    /**
     * Returns null for an unknown type byte, without calling set or postRead.
     */
    public OldPage openPageWithoutCache(int pageId) {
        byte[] paper = readPaper(pageId);
        byte pageType = paper[0];
        OldPage page = constructPage(pageType);
        if (page != null) {
            page.set(this, pageId, pageType, paper);
            page.postRead();
        }
        return page;
    }

    public byte[] readPaper(int pageId) {
        byte[] data = new byte[m_pageSize];
        try {
        	RandomAccessFile dbFile = m_dbRandomFile;
            // The long cast keeps large offsets correct: page 70000 times 65536 exceeds the int
            // range.
            dbFile.seek(((long)pageId) * m_pageSize);
            dbFile.readFully(data);
        } catch (IOException e) {
            throw new RuntimeException("Error reading database page #" + pageId,
                    e);
        }
        return data;
    }

    OldPage constructPage(int pageType) {

        switch (pageType) {
        case FIRST_PAGE:
            return new OldFirstPage();
        case CLASS_MANAGER_PAGE:
            return new OldClassManagerPage();
        case MAPPER_PAGE:
            return new OldMapperPage();
        case MAPPER_DATA_PAGE:
            return new OldMapperDataPage();
        case BTREE_PAGE:
            return new OldBTreePage();
        case EXTENT_PAGE:
            return new OldExtentPage();
        case BLOCK_MANAGER_PAGE:
            return new OldDataManagerPage();
        case BLOCK_SINGLE_PAGE:
            return new OldDataSinglePage();
        case BLOCK_MULTI_PAGE:
            return new OldDataMultiPage();
        case LINKED_PAGE:
            return new OldLinkedPage();
        }
        return null;
    }

    /**
     * Gets the specified type page by the page number. 
     */
    OldPage getNextPage(int pageNumber, boolean[] types) {
        for (int currPageNumber = pageNumber; currPageNumber < m_firstPage.getPageCount(); currPageNumber++) {
            if (m_firstPage.isAllocatedPageId(currPageNumber)) {
                byte[] paper = readPaper(currPageNumber);
                byte pageType = paper[0];
                if (types[pageType]) {
                    OldPage page = constructPage(pageType) ;
                    page.set(this, currPageNumber, pageType, paper);
                    page.postRead();
                    return page;
                }
            }
        }
        return null;
    }

    public boolean isAllocatedPageId(int pageId) {
        return m_firstPage.isAllocatedPageId(pageId);
    }

    //
    // recover from failure methods
    //

    void recoverFromFailure() {
    	try {
    		RandomAccessFile recoveryFile = m_recoveryRandomFile;
    		if (recoveryFile.length() < 4) {
    			return;
    		}
    		recoveryFile.seek(0);
    		int count = recoveryFile.readInt();
    		if (count == 0) {
    			return;
    		}
    		
    		byte[] image = m_globalPaper;
    		while (count-- > 0) {
    			int pageNumber = recoveryFile.readInt();
        		recoveryFile.readFully(image);
    			physWritePage(pageNumber, image);
    		}
    		if (m_sync) {
        		m_dbRandomFile.getFD().sync();	// sync
    		}
    		// The count is reset only after every image is written. A failure part-way leaves it
    		// in place, so the next open replays again.
    		recoveryFile.seek(0);	// recovery-file is cleared
    		recoveryFile.writeInt(0);
    	} catch (Exception e) {
    		throw new RuntimeException("Failed to recover database", e);
    	}
    }

    /**
     * Writes a whole page image at pageNumber × page size.
     */
    void physWritePage(int pageNumber, byte[] contents) throws IOException {
    	RandomAccessFile dbFile = m_dbRandomFile;
    	dbFile.seek(((long)pageNumber) * m_pageSize);
    	dbFile.write(contents);
    }
}
