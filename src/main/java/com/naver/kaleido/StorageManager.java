/*
 * Keeps one reference-counted StorageQueries per storage name, with every map access synchronized
 * on the storages map. getStorage and getStorageIfExist reuse an open entry or open one through
 * the subclass's create. Each adds one reference that the caller must release with close. close
 * closes and drops the entry when its count reaches zero, while removeStorage closes it whatever
 * the count and deletes its database files. Subclasses supply how a storage is opened and which
 * files make it up.
 */
package com.naver.kaleido;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 하나의 프로세스안에서 하나의 Kaleido Storage를 유일하게 보장한다.
 */
abstract class StorageManager {
    final static Logger log = LoggerFactory.getLogger(StorageManager.class);

    /**
     * Entries may already be closed; reuse paths check isOpened first, and createStorage replaces
     * a closed entry.
     */
    protected final Map<String, StorageQueries> storages = new HashMap<>();

    protected abstract StorageQueries create(String storageName) throws KaleidoStorageException;
    protected abstract File[] getDatabaseFiles(String storageName);

    /**
     * Opens a new entry only when every database file is already on disk; otherwise returns null,
     * as it also does when create fails.
     */
    public StorageQueries getStorageIfExist(String storageName) {
        synchronized (storages) {
            StorageQueries storage = doGetLoadedStorage(storageName);
            if(storage == null && existStorage(storageName)) {
                return createStorage(storageName);
            }
            return storage;
        }
    }

    private StorageQueries doGetLoadedStorage(String storageName) {
        StorageQueries storage = storages.get(storageName);
        if (storage != null && storage.isOpened()) {
            storage.ref();
            return storage;
        }
        else {
            return null;
        }
    }

    /**
     * Unlike getStorageIfExist, it creates the storage whatever is on disk, and returns null if
     * create fails.
     */
    public StorageQueries getStorage(String storageName) {
        synchronized (storages) {
            StorageQueries storage = doGetLoadedStorage(storageName);
            if (storage == null) {
                storage = createStorage(storageName);
            }
            return storage;
        }
    }

    /**
     * True for any entry in the map, even one that is no longer open.
     */
    public boolean isLoaded(String storageName) {
        synchronized (storages) {
            return storages.get(storageName) != null;
        }
    }
    
    /**
     * Each ref is matched by one close; at zero the storage is closed and dropped. A name no longer
     * in the map, as after removeStorage, closes nothing.
     */
    public void close(String storageName) {
        synchronized (storages) {
            StorageQueries storage = storages.get(storageName);
            if (storage != null && storage.unref() == 0) {
                log.info("Storage {} is closed", storageName);
                try {
                    storage.close();
                } catch (KaleidoStorageException e) {
                    log.error("Failed to remove Storage.", e);
                }
                storages.remove(storageName);
            }
        }
    }

    /**
     * Reuses an open entry or replaces a missing or closed one, and in both cases adds one
     * reference. A KaleidoStorageException from create yields null and leaves the map as it was.
     */
    public StorageQueries createStorage(String name) {
        synchronized (storages) {
            StorageQueries db = storages.get(name);
            if (db == null || !db.isOpened()) {
                try {
                    db = create(name);
                } catch (KaleidoStorageException e) {
                    return null;
                }
                storages.put(name, db);
            }
            db.ref();

            return db;
        }
    }

    public boolean existStorage(String storageName) {
        if(existAllFiles(getDatabaseFiles(storageName))) {
            log.info("Workspace database exists");
            return true;
        }
        return false;
    }

    /**
     * Closes regardless of reference count and deletes whichever files exist. Returns true if a
     * storage was in the map or a database file was deleted.
     */
    public boolean removeStorage(String storageName) {
        synchronized (storages) {
            // Close existing database first.
            StorageQueries databaseQueries = storages.get(storageName);
            // A failed close returns false at once, leaving the entry in the map and the files on
            // disk.
            if (databaseQueries != null) {
                try {
                    databaseQueries.close();
                } catch (KaleidoStorageException e) {
                    log.error("Failed to remove Storage.", e);
                    return false;
                }
            }

            // Remove existing database file
            File[] storageFiles = getDatabaseFiles(storageName);
            boolean deleted = false;
            // Missing files and failed deletions are skipped without error.
            for(int i = 0 ; i < storageFiles.length ; i++){
                if (existFile(storageFiles[i]) && storageFiles[i].delete()) {
                    log.info("Successfully removed {}", storageFiles[i].getName());
                    deleted = true;
                }
            }

            return storages.remove(storageName)  != null || deleted;
        }
    }

    private boolean existFile(File file){
        return (file != null && file.exists() && !file.isDirectory());
    }

    /**
     * An empty array passes, so existStorage is true when no files are listed.
     */
    private boolean existAllFiles(File[] files){
        for(File file : files){
            if(!existFile(file)){
                return false;
            }
        }
        return true;
    }
}
