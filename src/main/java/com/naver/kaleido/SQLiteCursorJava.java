/*
 * Lets callers walk the rows of a JDBC ResultSet through the SQLiteCursor interface. next() moves
 * to the following row, and each typed getter reads one column of the current row by its label.
 * Every SQLException from the driver is rethrown as KaleidoStorageException, with the original as
 * its cause, so callers deal with one storage error type whichever engine is underneath.
 */
package com.naver.kaleido;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Adapts a JDBC result set to SQLiteCursor; SQL errors become KaleidoStorageException.
 */
class SQLiteCursorJava implements SQLiteCursor {
    /**
     * Owned by the caller: no method here closes it, so closing it remains the job of whoever
     * built the cursor.
     */
    private final ResultSet rs;

    SQLiteCursorJava(ResultSet rs) {
        this.rs = rs;
    }

    /**
     * Returns false once it has moved past the last row. A getter is only valid after next() has
     * returned true at least once, as JDBC requires.
     */
    @Override
    public boolean next() {
        try {
            return rs.next();
        } catch (SQLException e) {
            throw new KaleidoStorageException(e);
        }
    }

    /**
     * JDBC resolves the label against the result's columns. An unknown name raises SQLException,
     * which comes out here as KaleidoStorageException.
     */
    @Override
    public byte getByte(String columnName) {
        try {
            return rs.getByte(columnName);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e);
        }
    }

    @Override
    public short getShort(String columnName) {
        try {
            return rs.getShort(columnName);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e);
        }
    }

    /**
     * JDBC numeric getters return 0 for SQL NULL, so a NULL column and a stored zero look the same
     * to the caller; the other number getters behave the same way.
     */
    @Override
    public int getInt(String columnName) {
        try {
            return rs.getInt(columnName);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e);
        }
    }

    @Override
    public long getLong(String columnName) {
        try {
            return rs.getLong(columnName);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e);
        }
    }

    @Override
    public float getFloat(String columnName) {
        try {
            return rs.getFloat(columnName);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e);
        }
    }

    @Override
    public double getDouble(String columnName) {
        try {
            return rs.getDouble(columnName);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e);
        }
    }

    /**
     * Unlike the number getters, a NULL column gives null here, and the same holds for getString.
     */
    @Override
    public byte[] getBlob(String columnName) {
        try {
            return rs.getBytes(columnName);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e);
        }
    }

    @Override
    public String getString(String columnName) {
        try {
            return rs.getString(columnName);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e);
        }
    }
}
