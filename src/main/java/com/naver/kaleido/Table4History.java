/*
 * Stores and reads back the operation history of datatypes in a per-client SQLite table, named
 * HISTORY_ followed by the client key that each query's %s takes. Each public method runs one
 * named statement from the static QueryMap through the given SQLiteLogger. Reads pass an anonymous
 * QueryTask whose handle writes into a one-element array, because a local captured by the inner
 * class must be effectively final; if the cursor is null the method returns null, or 0 for counts.
 * Operations are stored as serialized snapshots and rebuilt by cursorToOperation. createTable must
 * have run for a client key before any other call uses it.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivOperationType.OperationType;
import com.naver.kaleido.PrivOperations.CreateOperation;
import com.naver.kaleido.PrivOperations.Operation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/*
 * HISTORY table stores OperationQueue of a certain datatype.
 *
 * HISTORY table is partitioned per client (cid.getKey()).
 *
 * HISTORY_{client key}
 *
 * | DataIntKey | LocalLamport | Epoch | Lamport | ClientNum | Seq | Type | Snapshot |
 * 
 * DataIntKey: key of the datatype in DATATYPES.
 * LocalLamport: Local Lamport, unique per datatype.
 * Epoch: server Epoch of operation. short should be enough.
 * Lamport: the server Lamport of operation.
 * ClientNum: int number that represents client. Local operation uses INT_MIN.
 * Seq: sequence number of operation.
 * Type: int type of operation defined in PrivOperationType.
 * Snapshot: BLOB counterpart of the serialization.
 *
 */
class Table4History {

    /**
     * Filled once by initializeQueries from the static block. Every statement here, the DDL
     * included, takes the client key to fill its table name.
     */
    private static QueryMap queries = new QueryMap();

    /**
     * IF NOT EXISTS makes a repeat call for an existing client a no-op that keeps its rows.
     */
    public static void createTable(SQLiteLogger dbLogger, int clientKey) throws KaleidoStorageException {
        dbLogger.execute(queries.get("@create-table", clientKey));
    }

    /**
     * Plain DROP TABLE without IF EXISTS, so the statement fails in SQLite when this client's
     * table was never created.
     */
    public static void dropTable(SQLiteLogger dbLogger, int clientKey) throws KaleidoStorageException {
        dbLogger.execute(queries.get("@drop-table", clientKey));
    }

    /**
     * Keeps the operation's own local lamport and real client number, unlike insertLocalOperation.
     */
    public static void insertRemoteOperation(SQLiteLogger dbLogger, int clientKey, int dataIntKey, Operation op) throws KaleidoStorageException {
        insertOperation(dbLogger, clientKey, dataIntKey, op.getLocalLamport(), op.getEpoch(), op.getLamport(), op.getClientNum(), op.getSeq(), op.getType().getCode(), op.toBytes());
    }

    /**
     * The Lamport value fills both the LocalLamport and Lamport columns, and ClientNum is written
     * as Integer.MIN_VALUE, the marker that cursorToOperation and the local-seq queries test for.
     * Because (DataIntKey, LocalLamport) is the primary key, a second local operation with the
     * same Lamport for one datatype fails the insert.
     */
    public static void insertLocalOperation(SQLiteLogger dbLogger, int clientKey, int dataIntKey, Operation op) throws KaleidoStorageException {
        insertOperation(dbLogger, clientKey, dataIntKey, op.getLamport(), op.getEpoch(), op.getLamport(), Integer.MIN_VALUE, op.getSeq(), op.getType().getCode(), op.toBytes());
    }

    /**
     * The pair is the table's primary key, so at most one row is removed.
     */
    public static void deleteOperation(SQLiteLogger dbLogger, int clientKey, int dataIntKey, long localLamport) throws KaleidoStorageException {
        dbLogger.execute(queries.get("@delete-operation", clientKey), dataIntKey, localLamport);
    }

    private static void insertOperation(
            SQLiteLogger dbLogger,
            int clientKey,
            int dataIntKey,
            long localLamport,
            short epoch,
            long lamport,
            int clientNum,
            int seq,
            byte type,
            byte[] snapshot) throws KaleidoStorageException {

        dbLogger.execute(queries.get("@insert-operation", clientKey),
                dataIntKey,
                localLamport,
                epoch,
                lamport,
                clientNum,
                seq,
                type,
                snapshot);
    }

    /**
     * Rows come back by ascending Seq. Unlike transformListOfOperations, this does not set
     * LocalLamport on the decoded operations.
     */
    public static List<Operation> getAllOperationsOfDatatype(SQLiteLogger dbLogger, ClientId cid, int dataIntKey) throws KaleidoStorageException {
        final List[] ret = new List[1];

        dbLogger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null)
                    return;

                List<Operation> opList = new ArrayList<Operation>();
                while (cursor.next()) {
                    Operation op = cursorToOperation(cid.getNum(), cursor);
                    opList.add(op);
                }
                ret[0] = opList;
            }
        }, queries.get("@get-all-operations-of-kaleidodata", cid.getKey()), dataIntKey);
        return ret[0];

    }

    /**
     * Selects only local rows, where ClientNum is Integer.MIN_VALUE, with Seq at or above seq, in
     * ascending Seq order. For example, seq 10 returns local operations 10, 11 and onward, each
     * with the current client's number restored.
     */
    public static LinkedList<Operation> getLocalOperationsFromSeq(SQLiteLogger dbLogger, ClientId cid, int dataIntKey, int seq) throws KaleidoStorageException {

        final LinkedList[] ret = new LinkedList[1];

        dbLogger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null)
                    return;

                LinkedList<Operation> localOperations = new LinkedList<Operation>();

                while (cursor.next()) {
                    Operation op = cursorToOperation(cid.getNum(), cursor);
                    localOperations.add(op);
                }
                ret[0] = localOperations;
            }
        }, queries.get("@get-local-operations-from-seq", cid.getKey()), dataIntKey, Integer.MIN_VALUE, seq);

        return ret[0];

    }

    /**
     * Returns the datatype's rows whose Type column is 6, newest LocalLamport first, with
     * LocalLamport copied onto each operation.
     */
    public static List<Operation> getOpQueuePackOpFromLocalLamport(SQLiteLogger dbLogger, ClientId cid, int dataIntKey) throws KaleidoStorageException {
        final List[] ret = new List[1];

        dbLogger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null)
                    return;

                ret[0] = transformListOfOperations(cid.getNum(), cursor);
            }
        }, queries.get("@get-opqueuepack-operations", cid.getKey()), dataIntKey);

        return ret[0];

    }

    /**
     * The bound is exclusive. Passing the last local lamport already applied returns only later
     * rows, oldest first.
     */
    public static List<Operation> getOperationsFromLocalLamport(
            SQLiteLogger dbLogger,
            ClientId cid,
            int dataIntKey,
            long localLamport
    ) throws KaleidoStorageException {

        final List[] ret = new List[1];

        dbLogger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null)
                    return;

                ret[0] = transformListOfOperations(cid.getNum(), cursor);
            }
        }, queries.get("@get-operations-from-local-lamport", cid.getKey()), dataIntKey, localLamport);

        return ret[0];
    }

    /**
     * Both bounds compare the LocalLamport column and are exclusive. From 3 to 7 yields the rows
     * with LocalLamport 4, 5 and 6, in ascending order.
     */
    public static List<Operation> getOperationsBetweenClientLamports(SQLiteLogger dbLogger, ClientId cid, int dataIntKey, long fromLamport, long toLamport) throws KaleidoStorageException {
        final List[] ret = new List[1];

        dbLogger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null)
                    return;

               ret[0] = transformListOfOperations(cid.getNum(), cursor);
            }
        }, queries.get("@get-operations-between-local-lamports", cid.getKey()), dataIntKey, fromLamport, toLamport);

        return ret[0];

    }

    //Get "Local" Seqs
    public static String getAllSeqOfLocalOperations(SQLiteLogger dbLogger, ClientId id, int dataIntKey) throws KaleidoStorageException {

        final String[] ret = new String[1];

        dbLogger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null)
                    return;

                // Builds a compact list of local Seq ranges, each shown as its offset from
                // Integer.MIN_VALUE. Local seqs MIN, MIN+1, MIN+2, MIN+5 and MIN+6 give "[ 0~2 5~6
                // ]".
                StringBuilder seqString = new StringBuilder();
                seqString.append("[ ");

                boolean bContinuity = true;
                int preSeq = Integer.MIN_VALUE;
                int endSeq = Integer.MIN_VALUE;

                while (cursor.next()) {
                    endSeq = cursor.getInt("Seq");
                    if (bContinuity) {
                        // The first row opens a range and writes its start, followed by "~".
                        seqString.append(endSeq - Integer.MIN_VALUE);
                        bContinuity = false;
                        seqString.append("~");
                    } else {
                        // A gap in Seq closes the open range with the previous seq and opens a new
                        // range at the current one. In the example, MIN+5 after MIN+2 writes "2
                        // 5~".
                        if ((preSeq + 1) != endSeq) {
                            seqString.append(preSeq - Integer.MIN_VALUE);
                            seqString.append(" ");
                            seqString.append(endSeq - Integer.MIN_VALUE);
                            seqString.append("~");
                        }
                    }
                    preSeq = endSeq;
                }

                // Closes the last open range. With no rows, endSeq is still Integer.MIN_VALUE, so
                // the result is "[ 0 ]".
                seqString.append(endSeq - Integer.MIN_VALUE);
                seqString.append(" ]");

                ret[0] = seqString.toString();
            }
        }, queries.get("@get-all-seq-of-local-operations", id.getKey()), dataIntKey, Integer.MIN_VALUE);

        return ret[0];

    }

    /**
     * The aggregate yields a single row, so the loop sets the result once.
     */
    public static int getMaxSeq(SQLiteLogger dbLogger, ClientId id, int dataIntKey) throws KaleidoStorageException {

        final int[] ret = new int[1];

        dbLogger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null)
                    return;

                while (cursor.next()) {
                    ret[0] = cursor.getInt("MaxSeq");
                }
            }
        }, queries.get("@get-max-seq-of-kaleidodata", id.getKey()), dataIntKey);

        return ret[0];

    }

    /**
     * Reads the single MIN aggregate row. If the cursor is null, the result is 0.
     */
    public static long getMinLocalLamport(SQLiteLogger dbLogger, ClientId id, int dataIntKey) throws KaleidoStorageException {

        final long[] ret = new long[1];

        dbLogger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null)
                    return;

                while (cursor.next()) ret[0] = cursor.getLong("MinLocalLamport");
            }
        }, queries.get("@get-min-localLamport", id.getKey()), dataIntKey);

        return ret[0];

    }

    /**
     * Copies the LocalLamport column onto each operation, so every query passed here must select
     * LocalLamport along with ClientNum and Snapshot.
     */
    private static List<Operation> transformListOfOperations(int clientNum, SQLiteCursor cursor) {
        List<Operation> opList = new ArrayList<>();

        while (cursor.next()) {
            Operation op = cursorToOperation(clientNum, cursor);
            op.setLocalLamport(cursor.getLong("LocalLamport"));
            opList.add(op);
        }

        return opList;
    }

    /**
     * Reads only the ClientNum and Snapshot columns. A row stored with ClientNum Integer.MIN_VALUE
     * is a local operation, so it takes the number of the client doing the read.
     */
    private static Operation cursorToOperation(int currentClientNum, SQLiteCursor cursor) {
        int clientNum = cursor.getInt("ClientNum");
        Operation op = Operation.decode(cursor.getBlob("Snapshot"));

        if (clientNum == Integer.MIN_VALUE)
            op.setClientNum(currentClientNum);
        return op;
    }

    /**
     * COUNT(*) returns one row, and that row is 0 when the datatype has no history.
     */
    public static int count(SQLiteLogger dbLogger, int clientKey, int dataIntKey) throws KaleidoStorageException {
        final int[] ret = new int[1];
        dbLogger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null)
                    return;

                while (cursor.next()) {
                    ret[0] = cursor.getInt("count");
                }
            }
        }, queries.get("@count-operations", clientKey), dataIntKey);
        return ret[0];
    }

    /**
     * Removes every row of the datatype whose Type is 6. SQL identifiers are case-insensitive, so
     * TYPE matches the Type column.
     */
    public static void deleteOpQueuePackOperations(SQLiteLogger dbLogger, int clientKey, int dataIntKey) throws KaleidoStorageException {

        dbLogger.execute(queries.get("@delete-opqueuepack-operations", clientKey), dataIntKey);

    }

    public static void deleteAllOperations(SQLiteLogger dbLogger, int clientKey, int dataIntKey) throws KaleidoStorageException {
        dbLogger.execute(queries.get("@delete-all-operations", clientKey), dataIntKey);
    }

    /**
     * Reads every CREATE row of the datatype, sets the owner in its property to cid.getOwner(),
     * then rewrites that row's Snapshot. All rows are collected first, and the updates run only
     * after the query returns. With no CREATE rows, nothing is written.
     */
    public static void updateOwnerOfCreateOperation(SQLiteLogger dbLogger, ClientId cid, int dataIntKey) throws KaleidoStorageException {

        final List copList = new ArrayList();

        dbLogger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null)
                    return;

                while (cursor.next()) {
                    // The cast expects each row of the CREATE type code to decode to a
                    // CreateOperation. Any other decoded type throws ClassCastException.
                    CreateOperation cop = (CreateOperation) cursorToOperation(cid.getNum(), cursor);
                    cop.setLocalLamport(cursor.getLong("LocalLamport"));

                    DataProperty property = cop.getProperty();
                    property.setOwner(cid.getOwner());
                    cop.setProperty(property);
                    copList.add(cop);
                }

            }
        }, queries.get("@get-create-operations", cid.getKey()),
                OperationType.CREATE.getCode(), dataIntKey);

        if (copList.size() == 0) {
            return;
        }

        for (Iterator iter = copList.listIterator(); iter.hasNext(); ) {
            CreateOperation cop = (CreateOperation) iter.next();
            // Rows are matched by their LocalLamport column, read with them above.
            dbLogger.execute(queries.get("@update-snapshot", cid.getKey()), cop.toBytes(), dataIntKey, cop.getLocalLamport());
        }

    }

    static {
        // Runs when the class is initialized, so queries is filled before any static method can
        // look up a statement.
        initializeQueries();
    }

    private static void initializeQueries() {

        // The composite primary key lets each datatype hold only one row per LocalLamport.
        queries.addQuery("@create-table", "CREATE TABLE IF NOT EXISTS HISTORY_%s (\n" +
                "DataIntKey     INTEGER     NOT NULL,\n" +
                "LocalLamport   BIGINT      NOT NULL,\n" +
                "Epoch          SMALLINT    NOT NULL,\n" +
                "Lamport        BIGINT      NOT NULL,\n" +
                "ClientNum      INTEGER     NOT NULL,\n" +
                "Seq            INTEGER     NOT NULL,\n" +
                "Type           INTEGER     NOT NULL,\n" +
                "Snapshot       BLOB,\n" +
                "PRIMARY KEY (DataIntKey, LocalLamport))");

        queries.addQuery("@drop-table", "DROP TABLE HISTORY_%s");

        queries.addQuery("@insert-operation", "INSERT INTO HISTORY_%s(DataIntKey, LocalLamport, Epoch, Lamport, ClientNum, Seq, Type, Snapshot) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

        queries.addQuery("@get-all-operations-of-kaleidodata", "SELECT * FROM HISTORY_%s WHERE DataIntKey = ? ORDER BY Seq ASC");

        queries.addQuery("@get-operations-from-local-lamport", "SELECT ClientNum, LocalLamport, Snapshot FROM HISTORY_%s WHERE DataIntKey = ? AND LocalLamport > ? ORDER BY LocalLamport ASC");

        queries.addQuery("@get-opqueuepack-operations", "SELECT ClientNum, Snapshot, LocalLamport FROM HISTORY_%s WHERE DataIntKey = ? AND Type = 6 ORDER BY LocalLamport DESC");

        queries.addQuery("@delete-opqueuepack-operations", "DELETE FROM HISTORY_%s WHERE DataIntKey = ? AND TYPE = 6");

        queries.addQuery("@get-max-seq-of-kaleidodata", "SELECT MAX(Seq) as MaxSeq FROM HISTORY_%s WHERE DataIntKey = ?");

        queries.addQuery("@get-operations-between-local-lamports", "SELECT ClientNum, LocalLamport, Snapshot FROM HISTORY_%s WHERE DataIntKey = ? AND LocalLamport > ? AND LocalLamport < ? ORDER BY LocalLamport ASC");

        queries.addQuery("@get-local-operations-from-seq", "SELECT ClientNum, Snapshot FROM HISTORY_%s WHERE DataIntKey = ? AND ClientNum = ? AND Seq >= ? ORDER BY Seq ASC");

        queries.addQuery("@count-operations", "SELECT COUNT(*) AS count FROM HISTORY_%s WHERE DataIntKey = ?");

        queries.addQuery("@delete-operation", "DELETE from HISTORY_%s WHERE DataIntKey = ? AND LocalLamport = ?");

        queries.addQuery("@delete-all-operations", "DELETE from HISTORY_%s WHERE DataIntKey = ?");

        // Type is bound before DataIntKey, which matches the argument order in
        // updateOwnerOfCreateOperation.
        queries.addQuery("@get-create-operations", "SELECT * FROM HISTORY_%s WHERE Type = ? AND DataIntKey = ?");

        queries.addQuery("@update-snapshot", "UPDATE HISTORY_%s SET Snapshot = ? WHERE DataIntKey = ? AND LocalLamport = ?");

        queries.addQuery("@get-min-localLamport", "SELECT MIN(LocalLamport) as MinLocalLamport FROM HISTORY_%s WHERE DataIntKey = ?");

        queries.addQuery("@get-all-seq-of-local-operations", "SELECT Seq FROM HISTORY_%s WHERE DataIntKey = ? AND ClientNum = ? ORDER BY Seq ASC");
    }
}
