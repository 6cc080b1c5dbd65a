/*
 * Builds a workspace's storage on Android. It opens the encrypted database through a SQLiteHelper
 * with the stored password, wraps it in SQLiteLoggerAndroid and StorageQueriesSQLiteImpl, and then
 * creates the workspace tables. getDatabaseFiles names the database file in the app's database
 * directory together with its -wal and -shm companion files.
 */
package com.naver.kaleido;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;

class SQLiteStorageManagerAndroid extends StorageManager {
    private Context context;
    private String databasePassword;
    private SQLiteHelper helper;

    public SQLiteStorageManagerAndroid(Context context, String databasePassword) {
        this.context = context;
        this.databasePassword = databasePassword;
    }

    @Override
    protected File[] getDatabaseFiles(String workspaceName) {
        File dbFile = context.getDatabasePath(workspaceName);
        File walFile = new File(dbFile.getPath() + "-wal");
        File shmFile = new File(dbFile.getPath() + "-shm");
        return new File[] {dbFile, walFile, shmFile};
    }

    @Override protected StorageQueries create(String workspaceName) throws KaleidoStorageException {
        SQLiteLoggerAndroid logger;
        try {
            // The helper is held in a field, so each create call replaces the helper from the
            // previous workspace.
            helper = new SQLiteHelper(context, workspaceName, databasePassword, 1);
            // Any failure while opening is wrapped in KaleidoStorageException before a logger
            // exists.
            SQLiteDatabase db = helper.getWritableDatabase(databasePassword);
            logger = new SQLiteLoggerAndroid(db);
        } catch (Exception e) {
            throw new KaleidoStorageException(e);
        }

        StorageQueries storageQueries = new StorageQueriesSQLiteImpl(logger);
        storageQueries.initWorkspaceTables();

        return storageQueries;
    }
}
