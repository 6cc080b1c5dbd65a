/*
 * Runs `StorageQueriesSQLiteImpl` on a fresh SQLite file per test to check schema migration and
 * the history queries. `open` creates the file and initialises the logger. `scripts` reads back
 * the migration scripts recorded in `SCHEMA_VERSION`. The tests either start empty or build an
 * old-style `CLIENTS` table first, then call `initWorkspaceTables` and read clients or operations
 * back through the storage API.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertEquals;

import com.naver.kaleido.PrivOperations.CreateOperation;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivUid.Cuid;
import com.naver.kaleido.PrivUid.Dtuid;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The schema migration and the history queries on sqlite-jdbc.
 */
public class KaleidoStorageRulesTest {
    static SQLiteLogger open(String name) {
        // The `nanoTime` suffix gives each call its own new file, so tests do not see one
        // another's tables.
        File file = new File("target/kaleido-storage/" + name + System.nanoTime());
        file.getParentFile().mkdirs();
        SQLiteLogger logger = new SQLiteLoggerJavaDefault(file.getPath());
        // The logger is initialised before it is handed out, so callers can query right away.
        logger.init();
        return logger;
    }

    static List<String> scripts(SQLiteLogger db) {
        List<String> scripts = new ArrayList<>();
        // The callback walks the whole cursor; ordering by ID lists the scripts in the order they
        // were recorded.
        db.query(cursor -> {
            while (cursor.next()) {
                scripts.add(cursor.getString("Script"));
            }
        }, "SELECT Script FROM SCHEMA_VERSION ORDER BY ID");
        return scripts;
    }

    @Test
    public void freshDatabaseRecordsItsMigrationOnce() {
        SQLiteLogger db = open("fresh");
        StorageQueries storage = new StorageQueriesSQLiteImpl(db);
        storage.initWorkspaceTables();
        storage.insertClient(ClientId.createLocal("key", UserType.NORMAL), 1L, 2L, 0);
        // The second `initWorkspaceTables` runs after a client row exists. It must neither record
        // the migration again nor lose that client, so exactly one script is expected.
        storage.initWorkspaceTables();

        assertEquals(UserType.NORMAL, storage.loadClient("key").getClientId().getOwnerType());
        assertEquals(Collections.singletonList("queries/migrations/001.sql"), scripts(db));
    }

    @Test
    public void oldDatabaseTurnsAnonymousIntoOwnerType() {
        SQLiteLogger db = open("old");
        // The table has the old shape, with an integer `Anonymous` column where the migration must
        // supply an owner type.
        db.execute("CREATE TABLE CLIENTS (ClientKey INTEGER PRIMARY KEY, ClientNum INTEGER NOT NULL, Cuid BLOB NOT NULL, "
                + "LocalKey VARCHAR UNIQUE, Owner BLOB NULL, Anonymous INTEGER NOT NULL, CreateTime BIGINT NOT NULL, "
                + "AccessTime BIGINT NULL, State INTEGER NOT NULL)");
        String insert = "INSERT INTO CLIENTS (ClientNum, Cuid, LocalKey, Owner, Anonymous, CreateTime, AccessTime, State) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        // The two rows differ only in their number, key and `Anonymous` value, 0 here and 1 below.
        db.insert(insert, 5, new Cuid().toBytes(), "named", Dtuid.nullOne.toBytes(), 0, 1L, 2L, 0);
        db.insert(insert, 6, new Cuid().toBytes(), "anonymous", Dtuid.nullOne.toBytes(), 1, 1L, 2L, 0);

        StorageQueries storage = new StorageQueriesSQLiteImpl(db);
        // Migration runs over the existing table and its rows rather than on an empty database.
        storage.initWorkspaceTables();

        ClientId named = storage.loadClient("named").getClientId();
        assertEquals(UserType.NORMAL, named.getOwnerType());
        assertEquals(5, named.getNum());
        // `Anonymous` 1 becomes `ANONYMOUS` and 0 became `NORMAL`, and the client number 5 was
        // kept, with one migration script recorded.
        assertEquals(UserType.ANONYMOUS, storage.loadClient("anonymous").getClientId().getOwnerType());
        assertEquals(Collections.singletonList("queries/migrations/001.sql"), scripts(db));
    }

    @Test
    public void historyBetweenLocalLamportsKeepsTheirLamports() {
        StorageQueries storage = new StorageQueriesSQLiteImpl(open("history"));
        storage.initWorkspaceTables();
        ClientId cid = ClientId.createLocal("key", UserType.NORMAL);
        storage.insertClient(cid, 1L, 1L, 0);
        KaleidoIntCnt cnt = new KaleidoIntCnt(new Dtuid(), "cnt", cid.getNum(), PrivDataProperty.DataProperty.createForTest());
        int key = storage.insertDatatype(cid, cnt);
        for (int i = 0; i < 4; i++) {
            KaleidoIntCnt.IncOperation op = new KaleidoIntCnt.IncOperation(i);
            // Each operation gets its id from `cnt.getOpId().next()` before it is stored as local.
            op.setOpId(cnt.getOpId().next());
            storage.insertLocalOperation(cid, key, op);
        }

        List<Long> lamports = new ArrayList<>();
        // For bounds 1 and 4 over the four stored operations, the query must return exactly the
        // ones with local lamports 2 and 3, in that order.
        for (Operation op : storage.getOperationsBetweenLocalLamports(cid, key, 1, 4)) {
            lamports.add(op.getLocalLamport());
        }
        assertEquals(Arrays.asList(2L, 3L), lamports);
    }

    @Test
    public void ownerUpdateReachesACreateStoredUnderItsLocalLamport() {
        StorageQueries storage = new StorageQueriesSQLiteImpl(open("owner"));
        storage.initWorkspaceTables();
        ClientId cid = ClientId.createLocal("key", UserType.NORMAL);
        storage.insertClient(cid, 1L, 1L, 0);
        KaleidoIntCnt cnt = new KaleidoIntCnt(new Dtuid(), "cnt", cid.getNum(), PrivDataProperty.DataProperty.createForTest());
        int key = storage.insertDatatype(cid, cnt);
        CreateOperation create = new CreateOperation(cnt);
        create.setOpId(cnt.getOpId().next());
        // The create is given local lamport 9 and stored as a remote operation.
        create.setLocalLamport(9);
        storage.insertRemoteOperation(cid, key, create);

        Dtuid owner = new Dtuid();
        // The new owner is set on the client id, and `updateDatatypeOwner` must carry it into the
        // create already stored, as read back from `getAllOperations`.
        cid.setOwner(owner);
        storage.updateDatatypeOwner(cid, key);
        CreateOperation back = (CreateOperation) storage.getAllOperations(cid, key).get(0);
        assertEquals(owner, back.getProperty().getOwner());
    }
}
