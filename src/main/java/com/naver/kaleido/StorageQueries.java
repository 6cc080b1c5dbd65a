/*
 * Joins the datatype and client queries with the reference count, open state and close that
 * StorageManager relies on.
 */
package com.naver.kaleido;

interface StorageQueries
        extends StorageQueries4DataType, StorageQueries4Client
{
    int unref();

    int ref();

    boolean isOpened();

    void close() throws KaleidoStorageException;

    void initWorkspaceTables() throws KaleidoStorageException;
}
