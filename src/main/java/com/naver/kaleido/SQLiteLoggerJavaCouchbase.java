/*
 * Opens an encrypted SQLite database through Couchbase Lite's Java SQLCipher bindings and runs the
 * SQLiteLogger operations on it. init must run before any other call. On Windows it first copies
 * the bundled native library to the temp directory and stores its path in a system property. It
 * then installs a platform-support hook, opens the database with this object as the connection
 * listener, and turns on write-ahead logging for file databases. Each connection the database
 * opens is keyed in onOpen with the password. Inserts become ContentValues, queries wrap the
 * cursor for a QueryTask, and transactions delegate to the database.
 */
package com.naver.kaleido;

import com.couchbase.lite.internal.database.ContentValues;
import com.couchbase.lite.internal.database.DatabasePlatformSupport;
import com.couchbase.lite.internal.database.cursor.Cursor;
import com.couchbase.lite.internal.database.sqlite.SQLiteConnection;
import com.couchbase.lite.internal.database.sqlite.SQLiteConnectionListener;
import com.couchbase.lite.internal.database.sqlite.SQLiteDatabase;
import com.couchbase.lite.util.NativeLibraryUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class SQLiteLoggerJavaCouchbase extends SQLiteLogger implements SQLiteConnectionListener {
    /**
     * Connection pool size used for file databases; in-memory databases keep the initial 0.
     */
    private static final int WAL_CONNECTION_POOL_SIZE = 4;
    private int connectionPoolSize = 0;

    private String dbName;
    private char[] dbPassword;
    private SQLiteDatabase database;
    /**
     * Makes openDatabase create the file when it does not yet exist.
     */
    private static final int databaseOptions = SQLiteDatabase.CREATE_IF_NECESSARY;

    SQLiteLoggerJavaCouchbase(String name, String password) {
        // In-memory mode uses ":memory:" and leaves the pool size at 0. Otherwise the file is the
        // name plus ".db" in the working directory, so name "ws" run from /app gives "/app/ws.db"
        // with a pool of 4.
        if (Config.Kaleido.getInMemoryStorage()) {
            dbName = ":memory:";
        } else {
            dbName = System.getProperty("user.dir") + "/" + name + ".db";
            connectionPoolSize = WAL_CONNECTION_POOL_SIZE;
        }
        dbPassword = (password != null) ? password.toCharArray() : null;
    }

    /**
     * Returns a filesystem path for the native library. resourceName only sets the temp file name
     * and the log text; the bytes always come from the Windows resource path. An already extracted
     * file is reused as is. A missing resource is logged and yields null.
     */
    private static String extractLibraryPath(String resourceName) throws IOException {
        String libNotFound = "{} is not found in {}";
        String libraryName = System.mapLibraryName(resourceName);
        String libraryResourcePath = libraryResourcePathForWindows();
        String tempDir = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath();
        File libraryFile = new File(tempDir, libraryName);
        if (libraryFile.exists()) {
            return libraryFile.getPath();
        } else {
            InputStream inputStream = NativeLibraryUtils.class.getResourceAsStream(libraryResourcePath);
            if (inputStream == null) {
                log.error(libNotFound, resourceName, libraryResourcePath);
                return null;
            }
            // Copies the resource in 1 KB chunks; the finally block closes both streams even when
            // a read or write fails.
            FileOutputStream outputStream = new FileOutputStream(libraryFile);
            try {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
            } finally {
                outputStream.close();
                inputStream.close();
            }
            return libraryFile.getPath();
        }
    }

    private static String libraryResourcePathForWindows() {
        String pref = "/native/windows";
        String arch = System.getProperty("os.arch");
        String libraryName = "cbljavasqlcipher";
        // Non-word characters are stripped from os.arch before building
        // "/native/windows/<arch>/<library file>". For example, "amd64" gives
        // "/native/windows/amd64/cbljavasqlcipher.dll".
        arch = arch.replaceAll("\\W", "");
        arch = arch.replace("-", "_");
        return pref + "/" + arch + "/" + System.mapLibraryName(libraryName);
    }

    @Override public void init() throws KaleidoStorageException {
        try {
            setupNativeResource();

            SQLiteDatabase.setDatabasePlatformSupport(new DatabasePlatformSupport() {
                @Override
                public boolean isMainThread() {
                    return false;
                }
            });

            // Passing this as the listener is what makes onOpen run for each connection the
            // database opens.
            database = SQLiteDatabase.openDatabase(
                dbName,
                null,
                databaseOptions,
                connectionPoolSize,
                null,
                this);

            // WAL is enabled only for file databases, the same case in which the constructor chose
            // a pool of 4.
            if (!database.isInMemoryDatabase()) {
                database.enableWriteAheadLogging();
            }
        } catch (Exception e) {
            throw new KaleidoStorageException(e, "Failed to initialize SQLiteLogger.");
        }

        log.info("Opened database {} successfully", dbName);
    }

    @Override public void execute(String sql) throws KaleidoStorageException {
        // The cast passes null as the whole array, so the two-argument execute takes the execSQL
        // path without bindings.
        execute(sql, (Object[])null);
    }

    @Override public long insert(String sql, Object... params) throws KaleidoStorageException {
        try {
            // As in the Android logger, the statement must read "INSERT INTO name (col, ...)". For
            // "INSERT INTO logs (id, body) VALUES (?, ?)" this gives table "logs" and columns id
            // and body, which are paired with params by position.
            String tableName = sql.split(" ")[2];
            ContentValues contentValues = new ContentValues();

            String[] keys = sql.substring(sql.indexOf("(") + 1, sql.indexOf(")")).split(",");

            for (int i = 0; i < keys.length; i++) {
                String key = keys[i].trim();
                // A null value, or no params at all, stores SQL NULL.
                Object value = (params != null) ? params[i] : null;
                Class type = (value != null) ? value.getClass() : null;

                if (value == null) {
                    contentValues.putNull(key);
                } else if (type == String.class) {
                    contentValues.put(key, (String)value);
                } else if (type == Byte.class) {
                    contentValues.put(key, (Byte)value);
                } else if (type == Short.class) {
                    contentValues.put(key, (Short)value);
                } else if (type == Integer.class) {
                    contentValues.put(key, (Integer)value);
                } else if (type == Long.class) {
                    contentValues.put(key, (Long)value);
                } else if (type == Float.class) {
                    contentValues.put(key, (Float)value);
                } else if (type == Double.class) {
                    contentValues.put(key, (Double)value);
                } else if (type == Boolean.class) {
                    contentValues.put(key, (Boolean)value);
                } else if (type == byte[].class) {
                    contentValues.put(key, (byte[])value);
                }
            }

            return database.insert(tableName, null, contentValues);
        } catch (Exception e) {
            throw new KaleidoStorageException(e, "Failed to insert " + sql + " " + convertArgs(params));
        }
    }

    @Override public void execute(String sql, Object... params) throws KaleidoStorageException {
        try {
            if (params == null) {
                database.execSQL(sql);
            } else {
                database.execSQL(sql, params);
            }
        } catch (Exception e) {
            throw new KaleidoStorageException(e, "Failed to execute query " + sql + " " + convertArgs(params));
        }
    }

    @Override public void query(QueryTask queryTask, String sql, Object... params) throws KaleidoStorageException {
        SQLiteCursor cursor = null;
        com.couchbase.lite.internal.database.cursor.Cursor androidCursorCommon = null;

        try {
            // Null params pass through convertArgs unchanged as null, so the query runs with no
            // bindings.
            androidCursorCommon = database.rawQuery(sql, convertArgs(params));
            if (androidCursorCommon != null) {
                cursor = new SQLiteCursorCouchbase(androidCursorCommon);
            }
            // The cursor is closed once the handler returns or throws, so the handler must finish
            // with it first.
            queryTask.handle(cursor);
        } catch (Exception e) {
            throw new KaleidoStorageException(e, "Failed to execute query " + sql + " " + convertArgs(params));
        } finally {
            if (androidCursorCommon != null) {
                androidCursorCommon.close();
            }
        }
    }

    private String[] convertArgs(Object[] args) {
        if (args == null)
            return null;
        String[] newArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            newArgs[i] = String.valueOf(args[i]);
        }
        return newArgs;
    }

    @Override public void beginTransaction() {
        database.beginTransaction();
    }

    @Override public void endTransaction(boolean transactionSuccess) {
        // Ending with no open transaction does nothing. A transaction commits only when it is
        // marked successful before endTransaction.
        if (!database.inTransaction()) return;

        if (transactionSuccess) {
            database.setTransactionSuccessful();
        }
        database.endTransaction();
    }

    @Override public boolean inTransaction() {
        return false;
    }

    @Override public void close() {
        database.close();
    }

    /**
     * Runs as each connection opens, so every pooled connection gets the key for the encrypted
     * file.
     */
    @Override
    public void onOpen(SQLiteConnection connection) {
        // Double quotes inside the key are doubled so the literal stays intact
        connection.execute("PRAGMA key = \"" + new String(dbPassword).replace("\"", "\"\"") + "\"", null, null);
    }

    @Override
    public void onClose(SQLiteConnection connection) {
    }

    /**
     * Only when os.name contains "Windows" is the library extracted and its path stored in the
     * property; on other systems this method sets nothing.
     */
    private void setupNativeResource() throws IOException {
        final String PROP_DB_SQLCIPHER_PATH = "com.couchbase.lite.lib.sqlcipher.path";
        String os = System.getProperty("os.name");
        String windows = "Windows";
        if (os.contains(windows)) {
            String sqlCipherLibPath = extractLibraryPath("cbljavasqlcipher");
            System.setProperty(PROP_DB_SQLCIPHER_PATH, sqlCipherLibPath);
        }

    }
}
