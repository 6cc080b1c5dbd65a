package com.naver.kaleido;

/**
 * The rows of a query, read column by name. next() moves to the first row before any read.
 */
interface SQLiteCursor {
    boolean next();

    byte getByte(String columnName);

    short getShort(String columnName);

    int getInt(String columnName);

    long getLong(String columnName);

    float getFloat(String columnName);

    double getDouble(String columnName);

    byte[] getBlob(String columnName);

    String getString(String columnName);
}
