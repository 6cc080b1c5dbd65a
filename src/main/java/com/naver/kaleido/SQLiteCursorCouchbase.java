/*
 * Wraps a Couchbase Lite cursor behind SQLiteCursor. Each getter looks up the column index by name
 * on every call and reads that column of the current row. Byte and short values go through
 * narrowing casts, and next simply moves the underlying cursor.
 */
package com.naver.kaleido;

import com.couchbase.lite.internal.database.cursor.Cursor;

/**
 * Adapts a Couchbase SQLite cursor to SQLiteCursor, reading each column by its name.
 */
class SQLiteCursorCouchbase implements SQLiteCursor {
    private final Cursor cursor;

    SQLiteCursorCouchbase(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public boolean next() {
        // Gives false once it passes the last row; the first call moves to the first row.
        return cursor.moveToNext();
    }

    /**
     * The cast keeps only the low 8 bits, so a stored 300 reads as 44.
     */
    @Override
    public byte getByte(String columnName) {
        // This cursor has no byte or short getter of that width; getShort gives an int.
        return (byte) cursor.getShort(cursor.getColumnIndex(columnName));
    }

    /**
     * The cast keeps the low 16 bits, so a stored 70000 reads as 4464.
     */
    @Override
    public short getShort(String columnName) {
        return (short) cursor.getShort(cursor.getColumnIndex(columnName));
    }

    @Override
    public int getInt(String columnName) {
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    @Override
    public long getLong(String columnName) {
        return cursor.getLong(cursor.getColumnIndex(columnName));
    }

    @Override
    public float getFloat(String columnName) {
        return cursor.getFloat(cursor.getColumnIndex(columnName));
    }

    @Override
    public double getDouble(String columnName) {
        return cursor.getDouble(cursor.getColumnIndex(columnName));
    }

    @Override
    public byte[] getBlob(String columnName) {
        // The column is found by name here too, and its bytes come back as the cursor gives them.
        return cursor.getBlob(cursor.getColumnIndex(columnName));
    }

    @Override
    public String getString(String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }
}
