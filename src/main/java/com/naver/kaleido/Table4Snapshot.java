/*
 * Keeps one serialized snapshot per datatype in a single SNAPSHOT table keyed by DataIntKey.
 * Per-client deletes and counts find their datatypes through the ClientKey column of DATATYPES.
 * Each method runs one statement from the static QueryMap through the given SQLiteLogger, and
 * createTable must run first.
 */
package com.naver.kaleido;

class Table4Snapshot {

    private static QueryMap queries = new QueryMap();
    private static final String CREATE_TABLE = "@create-table";
    private static final String DROP_TABLE = "@drop-table";
    private static final String INSERT_SNAPSHOT = "@insert-snapshot";
    private static final String UPDATE_SNAPSHOT = "@update-snapshot";
    private static final String DELETE_SNAPSHOT = "@delete-snapshot";
    private static final String LOAD_SNAPSHOT = "@load-snapshot";
    private static final String COUNT_ALL_SNAPSHOTS_IN_CLIENT = "@count-all-snapshots";
    private static final String DELETE_ALL_SNAPSHOT_IN_CLIENT = "@delete-all-snapshot-in-client";

    public static void createTable(SQLiteLogger dbLogger) throws KaleidoStorageException {
        dbLogger.execute(queries.get(CREATE_TABLE));
    }

    public static void dropTable(SQLiteLogger dbLogger) throws KaleidoStorageException {
        dbLogger.execute(queries.get(DROP_TABLE));
    }

    public static int insertSnapshot(SQLiteLogger dbLogger, int dataIntKey, byte[] snapshot) throws KaleidoStorageException {
        // The long from dbLogger.insert is narrowed to int. DataIntKey is an INTEGER PRIMARY KEY,
        // so a second insert for the same key fails.
        return (int)dbLogger.insert(queries.get(INSERT_SNAPSHOT), dataIntKey, snapshot);
    }

    public static void updateSnapshot(SQLiteLogger dbLogger, int dataIntKey, byte[] snapshot) throws KaleidoStorageException {
        // Snapshot is bound first and the key second, matching the placeholder order of
        // @update-snapshot.
        dbLogger.execute(queries.get(UPDATE_SNAPSHOT), snapshot, dataIntKey);
    }

    public static void deleteSnapshot(SQLiteLogger dbLogger, int clientIntKey, String key) throws KaleidoStorageException {
        // Resolves the client key and datatype key to DataIntKeys through DATATYPES, so the
        // DATATYPES rows must still exist when this runs.
        dbLogger.execute(queries.get(DELETE_SNAPSHOT), clientIntKey, key);
    }

    public static void deleteAllSnapshotInClient(SQLiteLogger dbLogger, int clientIntKey) throws KaleidoStorageException {
        // Deletes through the DATATYPES subquery, so it must run before that client's DATATYPES
        // rows are removed.
        dbLogger.execute(queries.get(DELETE_ALL_SNAPSHOT_IN_CLIENT), clientIntKey);
    }

    /**
     * Counts the client's DATATYPES rows, not the SNAPSHOT rows themselves. The result stays 0
     * when the aggregate row cannot be read.
     */
    public static int countAllSnapshotsInClient(SQLiteLogger dbLogger, int clientIntKey) throws KaleidoStorageException {
        final int[] ret = {0};

        dbLogger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                while (cursor.next()) {
                    ret[0] = cursor.getInt("COUNT");
                }
            }
        }, queries.get(COUNT_ALL_SNAPSHOTS_IN_CLIENT), clientIntKey);

        return ret[0];
    }

    static {
        initializeQueries();
    }

    private static void initializeQueries() {

        queries.addQuery(CREATE_TABLE, "CREATE TABLE IF NOT EXISTS SNAPSHOT (\n" +
                "DataIntKey      INTEGER     PRIMARY KEY,\n" +
                "Snapshot        BLOB        NOT NULL" + "\n" +
                ")");

        queries.addQuery(DROP_TABLE, "DROP TABLE SNAPSHOT");

        queries.addQuery(INSERT_SNAPSHOT, "INSERT INTO SNAPSHOT (DataIntKey, Snapshot) VALUES (?, ?)");

        // The subquery can match more than one DataIntKey, and all of their snapshots are removed.
        queries.addQuery(DELETE_SNAPSHOT, "DELETE FROM SNAPSHOT WHERE DataIntKey IN (SELECT DataIntKey FROM DATATYPES WHERE ClientKey = ? AND Key = ?)");

        queries.addQuery(DELETE_ALL_SNAPSHOT_IN_CLIENT, "DELETE FROM SNAPSHOT WHERE DataIntKey IN (SELECT DataIntKey FROM DATATYPES WHERE ClientKey = ?)");

        queries.addQuery(UPDATE_SNAPSHOT, "UPDATE SNAPSHOT SET Snapshot = ? WHERE DataIntKey = ?");

        queries.addQuery(LOAD_SNAPSHOT, "SELECT Snapshot FROM SNAPSHOT WHERE DataIntKey = ?");

        queries.addQuery(COUNT_ALL_SNAPSHOTS_IN_CLIENT, "SELECT COUNT(DataIntKey) AS COUNT FROM DATATYPES WHERE ClientKey = ?");

    }
}
