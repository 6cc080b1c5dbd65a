package com.naver.kaleido;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Opens a workspace's database on Android. The tables are made by initWorkspaceTables, so
 * onCreate and onUpgrade have nothing to do. Write-ahead logging is on, so the database has the
 * -wal and -shm files that StorageManager.existStorage looks for.
 */
class SQLiteHelper extends SQLiteOpenHelper {
    SQLiteHelper(Context context, String name, String password, int version) {
        super(context, name, null, version);
        SQLiteDatabase.loadLibs(context);
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
