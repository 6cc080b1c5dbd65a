/*
 * Static data-access helpers for the CLIENTS table, run through SQLiteLogger. The static
 * initializer registers each SQL statement once under a key in a shared QueryMap; each method
 * fetches its statement by key and binds arguments in the order of its ? placeholders. Readers
 * pass a QueryTask callback that copies cursor rows into a final one-element array or list, since
 * the anonymous class can't assign to the method's locals. loadClient, getCuid and getClientKey
 * expect at most one matching row and throw KaleidoRuntimeException on a second, while existClient
 * logs and returns false instead.
 */
package com.naver.kaleido;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Table4Client {
    static final Logger log = LoggerFactory.getLogger(Table4Client.class);

    /**
     * Filled by the static block below before any method can run.
     */
    private static QueryMap queries = new QueryMap();

    static {
        initializeQueries();
    }

    public static void createTable(SQLiteLogger db) throws KaleidoStorageException {
        // IF NOT EXISTS lets this run again against a store that already has the table.
        db.execute(queries.get("@create-table"));
    }

    public static void dropTable(SQLiteLogger db) throws KaleidoStorageException {
        // Unlike creation, this statement has no IF EXISTS clause.
        db.execute(queries.get("@drop-table"));
    }

    public static int insertClient(SQLiteLogger db, ClientId clientId,
                                   long createTime, long accessTime, int state)
                                   throws KaleidoStorageException {
        // db.insert returns a long, narrowed here to int; values bind in column order ClientNum
        // through State, and ClientKey is left for the INTEGER PRIMARY KEY to fill.
        int clientKey = (int)db.insert(queries.get("@insert-client"),
                                clientId.getNum(),
                                clientId.getCuid().toBytes(),
                                clientId.getLocalKey(),
                                clientId.getOwner().toBytes(),
                                clientId.getOwnerType().toString(),
                                createTime, accessTime, state);
        log.debug("Client {},{} has been inserted into database.",
                clientKey, clientId.getCuid().toString());
        return clientKey;
    }

    /**
     * Update the access time, number and owner of a client in database.
     *
     * @param db    SQLiteLogger
     * @param clientKey client key
     * @param accessTime the latest access time
     * @param owner the client's owner
     * @param clientNum the client's number
     * @throws KaleidoStorageException store access error
     */
    public static void updateClient(SQLiteLogger db, int clientKey, long accessTime, byte[] owner, int clientNum)
                                    throws KaleidoStorageException {
        // Binding order follows the SQL (AccessTime, ClientNum, Owner, then ClientKey), not the
        // order of this method's parameters.
        db.execute(queries.get("@update-client"), accessTime, clientNum, owner, clientKey);
    }

    public static void updateCuid(SQLiteLogger db, int clientKey, byte[] cuid)
            throws KaleidoStorageException {
        db.execute(queries.get("@update-cuid"), cuid, clientKey);
    }

    public static void deleteClient(SQLiteLogger db, String localKey)
                                    throws KaleidoStorageException {
        // A LocalKey that matches no row deletes nothing.
        db.execute(queries.get("@delete-client"), localKey);
    }

    public static RecordClient loadClient(SQLiteLogger db, String localKey)
                                          throws KaleidoStorageException {
        // Stays null when no row matches or the cursor is null, and the method then returns null.
        final RecordClient[] ret = new RecordClient[1];
        db.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) {
                    return;
                }

                int count = 0;
                while (cursor.next()) {
                    ++count;
                    // LocalKey is declared UNIQUE, so a second row means the stored data breaks
                    // the schema's rule.
                    if (count > 1) {
                        throw new KaleidoRuntimeException("Client must be unique");
                    }
                    ret[0] = new RecordClient(cursor.getInt("ClientKey"),
                                                cursor.getInt("ClientNum"),
                                                cursor.getBlob("Cuid"),
                                                cursor.getString("LocalKey"),
                                                cursor.getBlob("Owner"),
                                                cursor.getString("OwnerType"),
                                                cursor.getLong("CreateTime"),
                                                cursor.getLong("AccessTime"),
                                                cursor.getInt("State"));
                }
            }
        }, queries.get("@load-client"), localKey);
        return ret[0];
    }

    public static List<String> getClientList(SQLiteLogger db) throws KaleidoStorageException {
        final List<String> ret = new ArrayList<String>();
        db.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                // Unlike loadClient, this reads the cursor without a null check.
                while (cursor.next()) {
                    ret.add(cursor.getString("LocalKey"));
                }
            }
        }, queries.get("@load-client-list"));
        return ret;
    }

    public static boolean existClient(SQLiteLogger db, String localKey) throws KaleidoStorageException {
        // Counts matching rows; only the count is used.
        final int[] size = {0};
        db.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                while (cursor.next()) {
                    ++size[0];
                }
            }
        }, queries.get("@exist-client"), localKey);

        // Two or more rows are logged and reported as absent rather than thrown.
        if (size[0] > 1) {
            log.error("UNIQUE VIOLATION FOR Client NAME");
            return false;
        }

        return size[0] == 1;
    }

    public static void updateClientState(SQLiteLogger db, int clientKey, long accessTime, int state) throws KaleidoStorageException {
        db.execute(queries.get("@update-client-state"), accessTime, state, clientKey);
        log.debug("Client {} has been updated.", clientKey);
    }

    /**
     * Get cuid from client number
     *
     * @param db data store
     * @param clientNum client number
     * @return return cuid
     * @throws KaleidoStorageException store access error
     */
    public static byte[] getCuid(SQLiteLogger db, int clientNum) throws KaleidoStorageException {
        // ClientNum has no UNIQUE constraint in the schema, so two clients sharing a number make
        // this throw "Duplicated client".
        final byte[][] ret = new byte[][]{null};
        db.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) {
                    return;
                }

                int count = 0;
                while (cursor.next()) {
                    ++count;
                    if (count > 1) {
                        throw new KaleidoRuntimeException("Duplicated client");
                    }

                    ret[0] = cursor.getBlob("Cuid");
                }
            }
        }, queries.get("@get-cuid"), clientNum);
        return ret[0];
    }

    public static Integer getClientKey(SQLiteLogger db, String localKey) throws KaleidoStorageException {
        // An Integer holder so that a missing client returns null instead of 0.
        final Integer[] ret = new Integer[]{null};
        db.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) {
                    return;
                }

                int count = 0;
                while (cursor.next()) {
                    ++count;
                    if (count > 1) {
                        throw new KaleidoRuntimeException("Duplicated client");
                    }

                    ret[0] = cursor.getInt("ClientKey");
                }
            }
        }, queries.get("@get-client-key"), localKey);
        return ret[0];
    }

    private static void initializeQueries() {
        // In SQLite an INTEGER PRIMARY KEY column aliases the rowid, and a UNIQUE column still
        // allows several NULLs, so LocalKey is unique only among non-null values; Owner and
        // AccessTime may be NULL.
        queries.addQuery("@create-table",
                "CREATE TABLE IF NOT EXISTS CLIENTS (\n" +
                "ClientKey      INTEGER     PRIMARY KEY,\n" +
                "ClientNum      INTEGER     NOT NULL,\n" +
                "Cuid           BLOB        NOT NULL,\n" +
                "LocalKey       VARCHAR     UNIQUE,\n" +
                "Owner          BLOB        NULL,\n" +
                "OwnerType      VARCHAR     NOT NULL,\n" +
                "CreateTime     BIGINT      NOT NULL,\n" +
                "AccessTime     BIGINT      NULL,\n" +
                "State          INTEGER     NOT NULL)");
        queries.addQuery("@drop-table",
                "DROP TABLE CLIENTS");
        queries.addQuery("@insert-client",
                "INSERT INTO CLIENTS (ClientNum, Cuid, LocalKey, Owner, OwnerType, CreateTime, AccessTime, State) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
        queries.addQuery("@delete-client",
                "DELETE FROM CLIENTS WHERE LocalKey = ?");
        queries.addQuery("@update-client-state",
                "UPDATE CLIENTS SET AccessTime = ?, State = ? WHERE ClientKey = ?");
        queries.addQuery("@update-client",
                "UPDATE CLIENTS SET AccessTime = ?, ClientNum = ?, Owner = ? WHERE ClientKey = ?");
        queries.addQuery("@load-client",
                "SELECT * FROM CLIENTS WHERE LocalKey = ?");
        // Selects every column although getCuid reads only Cuid.
        queries.addQuery("@get-cuid",
                "SELECT * FROM CLIENTS WHERE ClientNum = ?");
        queries.addQuery("@load-client-list",
                "SELECT LocalKey FROM CLIENTS");
        queries.addQuery("@exist-client",
                "SELECT LocalKey FROM CLIENTS WHERE LocalKey = ?");
        // Used by getClientKey, which reads only ClientKey.
        queries.addQuery("@get-client-key",
                "SELECT ClientKey FROM CLIENTS WHERE LocalKey = ?");
        queries.addQuery("@update-cuid",
                "UPDATE CLIENTS SET Cuid = ? WHERE ClientKey = ?");
    }
}
