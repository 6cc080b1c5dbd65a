package com.naver.kaleido;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One SQLite database on one of the engines: sqlite-jdbc, Couchbase SQLCipher or Android.
 * Values are bound as parameters; only table names are put into the SQL text.
 */
abstract class SQLiteLogger {
    static final Logger log = LoggerFactory.getLogger(SQLiteLogger.class);

    /**
     * Reads the rows of a query; the cursor is closed once it returns.
     */
    interface QueryTask {
        void handle(SQLiteCursor cursor) throws KaleidoStorageException;
    }

    public abstract void init() throws KaleidoStorageException;

    public abstract void execute(String sql) throws KaleidoStorageException;

    public abstract void execute(String sql, Object... params) throws KaleidoStorageException;

    /**
     * Returns the rowid of the new row.
     */
    public abstract long insert(String sql, Object... params) throws KaleidoStorageException;

    public abstract void query(QueryTask queryTask, String sql, Object... params) throws KaleidoStorageException;

    public abstract void beginTransaction() throws KaleidoStorageException;

    public abstract void endTransaction(boolean transactionSuccess) throws KaleidoStorageException;

    public abstract boolean inTransaction();

    public abstract void close() throws KaleidoStorageException;
}
