/*
 * Adapts a SQLCipher Cursor to the SQLiteCursor interface, so storage code reads the current row
 * by column name. Each getter looks up the column index again on every call.
 */
package com.naver.kaleido;

import net.sqlcipher.Cursor;

class SQLiteCursorAndroid implements SQLiteCursor {

    Cursor cursor;

    SQLiteCursorAndroid(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public boolean next() {
        // Moves to the following row and returns false once past the last; it must be called
        // before the first read.
        return cursor.moveToNext();
    }

    @Override
    public byte getByte(String columnName) {
        int idx = cursor.getColumnIndex(columnName);
        // The value is read as a short and narrowed to a byte, so a stored 300 comes back as 44
        // (300 - 256).
        return (byte) cursor.getShort(idx);
    }

    @Override
    public short getShort(String columnName) {
        int idx = cursor.getColumnIndex(columnName);
        return cursor.getShort(idx);
    }

    @Override
    public int getInt(String columnName) {
        int idx = cursor.getColumnIndex(columnName);
        return cursor.getInt(idx);
    }

    @Override
    public long getLong(String columnName) {
        int idx = cursor.getColumnIndex(columnName);
        return cursor.getLong(idx);
    }

    @Override
    public float getFloat(String columnName) {
        int idx = cursor.getColumnIndex(columnName);
        return cursor.getFloat(idx);
    }

    @Override
    public double getDouble(String columnName) {
        int idx = cursor.getColumnIndex(columnName);
        return cursor.getDouble(idx);
    }

    @Override
    public byte[] getBlob(String columnName) {
        int idx = cursor.getColumnIndex(columnName);
        return cursor.getBlob(idx);
    }

    @Override
    public String getString(String columnName) {
        int idx = cursor.getColumnIndex(columnName);
        return cursor.getString(idx);
    }
}
