/*
 * Adapts a SQLCipher Android database, already opened by the caller, to the SQLiteLogger
 * operations. Plain statements go to execSQL. Inserts are rebuilt as column/value maps and passed
 * to insert. Queries run through rawQuery, and the resulting cursor is wrapped and handed to a
 * QueryTask. Transactions use the database's own begin, mark-successful and end calls.
 */
package com.naver.kaleido;

import android.content.ContentValues;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

class SQLiteLoggerAndroid extends SQLiteLogger {
    private SQLiteDatabase db;

    public SQLiteLoggerAndroid(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Empty because the database arrives already open through the constructor.
     */
    @Override public void init() throws KaleidoStorageException {
    }

    @Override public void execute(String sql) throws KaleidoStorageException {
        db.execSQL(sql);
    }

    @Override public long insert(String sql, Object... params) throws KaleidoStorageException {
        try {
            // The statement must have the form "INSERT INTO name (col, ...) ...". For "INSERT INTO
            // logs (id, body) VALUES (?, ?)", the third space-separated token gives table "logs".
            // The text between the first "(" and the first ")" gives columns "id" and "body".
            // Columns are paired with params by position.
            String tableName = sql.split(" ")[2];
            ContentValues contentValues = new ContentValues();

            String[] keys = sql.substring(sql.indexOf("(") + 1, sql.indexOf(")")).split(",");

            for (int i = 0; i < keys.length; i++) {
                String key = keys[i].trim();
                Object value = params[i];
                // Types are matched by exact class, so each supported boxed type or byte[] reaches
                // the matching typed put overload.
                Class type = value.getClass();

                if (type == String.class) {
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

            return db.insert(tableName, null, contentValues);
        } catch (Exception e) {
            throw new KaleidoStorageException(e);
        }
    }

    @Override public void execute(String sql, Object... params) throws KaleidoStorageException {
        try {
            if (params == null) {
                db.execSQL(sql);
            } else {
                db.execSQL(sql, params);
            }
        } catch (Exception e) {
            throw new KaleidoStorageException(e);
        }
    }

    @Override public void query(QueryTask queryTask, String sql, Object... params) throws KaleidoStorageException {
        SQLiteCursor cursor = null;
        Cursor androidCursor = null;

        try {
            // rawQuery binds only strings, so parameters are converted first; null params means no
            // bindings at all.
            androidCursor = db.rawQuery(sql, params == null ? null : convertArgs(params));
            if (androidCursor != null) {
                cursor = new SQLiteCursorAndroid(androidCursor);
            }
            // The handler receives null if rawQuery gave no cursor. It must finish reading before
            // it returns, because the finally block closes the underlying cursor.
            queryTask.handle(cursor);
        } catch (Exception e) {
            if (e instanceof IllegalStateException) {
                log.error("Fail to execute the sql, the existing table might be incompatible: {}", sql);
            }
            throw new KaleidoStorageException(e);
        } finally {
            if (androidCursor != null) {
                androidCursor.close();
            }
        }
    }

    private String[] convertArgs(Object[] args) {
        if (args == null)
            return null;
        String[] newArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // String.valueOf turns 42 into "42" and a null element into the text "null".
            newArgs[i] = String.valueOf(args[i]);
        }
        return newArgs;
    }

    @Override public void beginTransaction() {
        db.beginTransaction();
    }

    @Override public void endTransaction(boolean transactionSuccess) {
        // With no open transaction this returns at once, so calling it twice or without
        // beginTransaction does nothing.
        if (!db.inTransaction()) return;

        // The transaction is committed only when it is marked successful before endTransaction;
        // ending it unmarked rolls it back.
        if (transactionSuccess) {
            db.setTransactionSuccessful();
        }
        db.endTransaction();
    }

    @Override public boolean inTransaction() {
        return db.inTransaction();
    }

    @Override public void close() {
        db.close();
    }
}
