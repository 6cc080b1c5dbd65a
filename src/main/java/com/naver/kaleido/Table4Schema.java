/*
 * Keeps the database schema current by running migration scripts and recording each applied script
 * name in SCHEMA_VERSION. migrate reads the newest recorded script, then walks the ordered
 * migration map. For each script, the Runnable refills the shared migrationQueries,
 * migrateForQueryMap executes them, and record logs the script name, with false returned at the
 * first failure. createTable must run before migrate, because record and getLastScript both use
 * SCHEMA_VERSION.
 */
package com.naver.kaleido;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schema management class.
 * Every version of schema is linked to a script.
 * 
 * 
 * location of each version of scripts;
 * 
 * - queries/migrations/001.sql
 *
 */
class Table4Schema {

    /**
     * The anonymous subclass's enclosing class is Table4Schema, so the logger takes this class's
     * name.
     */
    static final Logger log = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    // The query strings
    private static QueryMap queries = new QueryMap();
    /**
     * Shared across migrations. Each migration Runnable clears it and adds its own statements just
     * before migrateForQueryMap executes them.
     */
    private static QueryMap migrationQueries = new QueryMap();


    // Table create method.
    public static void createTable(SQLiteLogger dbLogger) throws KaleidoStorageException {
        dbLogger.execute(queries.get("@create-table"));
    }

    // Migrate schema
    public static boolean migrate(SQLiteLogger dbLogger) throws KaleidoStorageException {

        // Scripts run in map insertion order. With no record every script runs on an old database;
        // otherwise scripts up to and including the last recorded one are skipped. A recorded name
        // missing from the map runs nothing and still returns true.
        LinkedHashMap<String, Runnable> migrationMap = getMigrationMap();
        // Null means SCHEMA_VERSION holds no rows.
        String lastScript = getLastScript(dbLogger);

        // A fresh database was just made in the newest schema, with no Anonymous column in
        // CLIENTS, so its scripts are only recorded.
        if (lastScript == null && !hasAnonymousColumn(dbLogger)) {
            for (String script : migrationMap.keySet()) {
                if (!record(dbLogger, script)) return false;
            }
            return true;
        }

        // With no record, this point is reached only when CLIENTS has the Anonymous column, so
        // every script runs from the first.
        boolean bStartMigration = (lastScript == null) ? true : false;

        for (Map.Entry<String, Runnable> entry : migrationMap.entrySet()) {

            String script = entry.getKey();

            if (bStartMigration) {
                entry.getValue().run();

                boolean suc = migrateForQueryMap(dbLogger);
                if (suc == false) return false;

                suc = record(dbLogger, script);
                if (suc == false) return false;

            } else {
                // Matching the recorded name switches on running, starting with the next entry.
                // The matched script itself is not re-run.
                if (lastScript.equals(script)) {
                    bStartMigration = true;
                }
            }
        }

        return true;
    }

    private static boolean migrateForQueryMap(SQLiteLogger dbLogger) {

        try {

            // Any exception ends the loop with false. Statements that ran earlier in the loop are
            // not rolled back by this method.
            List<String> queries = migrationQueries.getAllQueries();
            for (String query: queries) {
                dbLogger.execute(query);
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private static boolean record(SQLiteLogger dbLogger, String script) {
        try {
            // InstalledOn is the current time in milliseconds since the epoch. ID is left out, so
            // SQLite assigns it as the INTEGER PRIMARY KEY rowid.
            dbLogger.insert(queries.get("@record"), script, (new Date()).getTime());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private static String getLastScript(SQLiteLogger dbLogger) throws KaleidoStorageException {

        final List<String> lastScripts = new ArrayList<>();

        dbLogger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null)
                    return;

                while (cursor.next()) {
                    lastScripts.add(cursor.getString("Script"));
                    break; //Only the latest record is needed
                }

            }
        }, queries.get("@get-last-script"));

        return (lastScripts.size() > 0) ? lastScripts.get(0) : null;
    }

    private static boolean hasAnonymousColumn(SQLiteLogger dbLogger) throws KaleidoStorageException {
        final boolean[] found = new boolean[1];
        dbLogger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                while (cursor != null && cursor.next()) {
                    // Case-insensitive, so anonymous or ANONYMOUS also counts as present.
                    found[0] |= "Anonymous".equalsIgnoreCase(cursor.getString("name"));
                }
            }
        }, queries.get("@table-info-clients"));
        return found[0];
    }

    private static LinkedHashMap<String, Runnable> getMigrationMap() {
        LinkedHashMap<String, Runnable> map = new LinkedHashMap<>();
        // Insertion order in this LinkedHashMap is the run order. New scripts must be added after
        // the existing ones for the skip logic in migrate to hold.
        map.put("queries/migrations/001.sql", initializeMigration001());
        return map;
    }

    static {
        initializeQueries();
    }

    private static void initializeQueries() {


        queries.addQuery("@create-table", "CREATE TABLE IF NOT EXISTS SCHEMA_VERSION (\n" +
                "ID               INTEGER     PRIMARY KEY,\n" +
                "Script           VARCHAR     NOT NULL,\n" +
                "InstalledOn      BIGINT      NOT NULL)");

        queries.addQuery("@record", "INSERT INTO SCHEMA_VERSION (Script, InstalledOn) VALUES (?, ?)");

        queries.addQuery("@get-last-script", "SELECT Script FROM SCHEMA_VERSION ORDER BY ID DESC LIMIT 1");

        queries.addQuery("@table-info-clients", "PRAGMA table_info(CLIENTS)");

    }


    /**
     * to migrate CLIENTS Table: the Anonymous column is replaced by OwnerType.
     *
     */
    private static Runnable initializeMigration001() {
        return new Runnable() {
            @Override
            public void run() {

                // Clearing removes the previous script's statements, so migrateForQueryMap runs
                // only this migration's queries.
                if (migrationQueries == null) return;
                migrationQueries.clear();

                migrationQueries.addQuery("@alter-table", "ALTER TABLE CLIENTS RENAME TO CLIENTS_ORIG;");

                migrationQueries.addQuery("@create-table", "CREATE TABLE IF NOT EXISTS CLIENTS (\n" +
                        "ClientKey      INTEGER     PRIMARY KEY,\n" +
                        "ClientNum      INTEGER     NOT NULL,\n" +
                        "Cuid           BLOB        NOT NULL,\n" +
                        "LocalKey       VARCHAR     UNIQUE,\n" +
                        "Owner          BLOB        NULL,\n" +
                        "OwnerType      VARCHAR     NOT NULL,\n" +
                        "CreateTime     BIGINT      NOT NULL,\n" +
                        "AccessTime     BIGINT      NULL,\n" +
                        "State          INTEGER     NOT NULL);");

                // Rows with Anonymous 0 get OwnerType 'normal', and rows with 1 get 'anonymous'.
                // Rows with any other Anonymous value are not copied.
                migrationQueries.addQuery("@insert-client-non-anonymous",
                        "INSERT INTO CLIENTS(ClientKey, ClientNum, Cuid, LocalKey, Owner, OwnerType, CreateTime, AccessTime, State)\n" +
                        "        SELECT ClientKey, ClientNum, Cuid, LocalKey, Owner, 'normal' as OwnerType, CreateTime, AccessTime, State\n" +
                        "        FROM CLIENTS_ORIG\n" +
                        "        WHERE Anonymous == 0;");

                migrationQueries.addQuery("@insert-client-anonymous",
                        "INSERT INTO CLIENTS(ClientKey, ClientNum, Cuid, LocalKey, Owner, OwnerType, CreateTime, AccessTime, State)\n" +
                        "        SELECT ClientKey, ClientNum, Cuid, LocalKey, Owner, 'anonymous' as OwnerType, CreateTime, AccessTime, State\n" +
                        "        FROM CLIENTS_ORIG\n" +
                        "        WHERE Anonymous == 1;");

                // Dropping the renamed table is the last step, after both copies have read from
                // it.
                migrationQueries.addQuery("@drop-table", "DROP TABLE CLIENTS_ORIG;");
            }
        };

    }
}
