/*
 * Builds a workspace's storage on a plain JVM. The factory picks the encrypted or plain logger by
 * password, the logger is initialized, and the workspace tables are created through it.
 */
package com.naver.kaleido;

import java.io.File;

class SQLiteStorageManagerJava extends StorageManager {
    private String databasePassword;

    public SQLiteStorageManagerJava(String databasePassword) {
        this.databasePassword = databasePassword;
        log.debug("Init JDBCStorageManager");
    }

    /**
     * The paths are relative to the working directory and match the "<name>.db" file used by both
     * loggers, plus SQLite's -shm and -wal companion files.
     */
    @Override protected File[] getDatabaseFiles(String workspaceName) {
        return new File[] {
            new File(workspaceName + ".db"),
            new File(workspaceName + ".db-shm"),
            new File(workspaceName + ".db-wal")
        };
    }

    @Override protected StorageQueries create(String workspaceName) throws KaleidoStorageException {
        SQLiteLogger logger = SQLiteLoggerJavaFactory.create(workspaceName, databasePassword);
        // init must run before initWorkspaceTables, since it opens the database the queries use.
        logger.init();
        StorageQueries storageQueries = new StorageQueriesSQLiteImpl(logger);
        storageQueries.initWorkspaceTables();
        return storageQueries;
    }
}
