/*
 * Stores data in a plain SQLite database through the sqlite-jdbc driver over one connection opened
 * by init. Every statement is built by createPreparedStatement, which binds parameters by
 * position, and is then executed. Inserts read the new row id back with last_insert_rowid on the
 * same connection. beginTransaction turns auto-commit off. endTransaction commits or rolls back
 * and then turns auto-commit back on.
 */
package com.naver.kaleido;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

class SQLiteLoggerJavaDefault extends SQLiteLogger {
    private Connection connection;
    private String dbName;

    SQLiteLoggerJavaDefault(String name) {
        // Uses ":memory:" for in-memory mode; otherwise the name plus ".db", relative to the
        // working directory.
        if (Config.Kaleido.getInMemoryStorage()) {
            dbName = ":memory:";
        } else {
            dbName = name + ".db";
        }
    }

    @Override public void init() throws KaleidoStorageException {
        try {
            // Loads the driver class so DriverManager can resolve the jdbc:sqlite: URL.
            Class.forName("org.sqlite.JDBC");

            Properties properties = new Properties();
            // Requests WAL journaling, which matches the -shm and -wal files listed by
            // SQLiteStorageManagerJava.
            properties.put("journal_mode", "WAL");
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbName, properties);
        } catch (Exception e) {
            throw new KaleidoStorageException(e);
        }

        log.debug("Opened database {} successfully", dbName);
    }

    @Override public void execute(String sql) throws KaleidoStorageException {
        execute(sql, (Object[])null);
    }

    @Override public long insert(String sql, Object... params) throws KaleidoStorageException {
        try (PreparedStatement preparedStatement = createPreparedStatement(sql, params);
             Statement statement = connection.createStatement()) {
            preparedStatement.execute();
            // JDBC execute returns no row id, so a second statement on the same connection asks
            // SQLite for the rowid of that connection's latest insert.
            return statement.executeQuery("select last_insert_rowid()").getInt(1);
        } catch (Exception e) {
            throw new KaleidoStorageException(e);
        }
    }

    @Override public void execute(String sql, Object... params) throws KaleidoStorageException {
        try (PreparedStatement preparedStatement = createPreparedStatement(sql, params)) {
            preparedStatement.execute();
        } catch (Exception e) {
            throw new KaleidoStorageException(e);
        }
    }

    private PreparedStatement createPreparedStatement(String sql, Object... params) throws KaleidoStorageException {
        try {
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    // Parameters bind at 1-based positions, so params[0] fills the first "?". Null
                    // elements are bound explicitly as SQL NULL.
                    if (params[i] == null) {
                        preparedStatement.setNull(i + 1, Types.NULL);
                    } else {
                        preparedStatement.setObject(i + 1, params[i]);
                    }
                }
            }
            return preparedStatement;
        } catch (Exception e) {
            throw new KaleidoStorageException(e);
        }
    }

    @Override public void query(QueryTask queryTask, String sql, Object... params) throws KaleidoStorageException {
        PreparedStatement prepareStatement = createPreparedStatement(sql, params);
        ResultSet rs = null;
        SQLiteCursor cursor = null;
        try {
            // Each "?" becomes a "{}" placeholder so the log line shows the parameter values. For
            // example, "select * from t where id = ?" with 5 logs "... id = 5".
            log.info("||| SQL: " + sql.replaceAll("\\?", "{}"), params);
            rs = prepareStatement.executeQuery();
            if (rs != null) {
                cursor = new SQLiteCursorJava(rs);
            }
            // The handler must finish with the cursor before returning, because the result set and
            // statement are closed right after.
            queryTask.handle(cursor);
            rs.close();
            prepareStatement.closeOnCompletion();
        } catch (Exception e) {
            throw new KaleidoStorageException(e);
        } finally {
            // Closes both objects on the exception path too. Failures while closing are dropped,
            // so they never replace the query's own result or exception.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (prepareStatement != null) {
                    prepareStatement.close();
                }
            } catch (Exception e) {
                // failures while closing are ignored
            }
        }
    }

    @Override public void beginTransaction() throws KaleidoStorageException {
        try {
            // With auto-commit off, the following statements form one transaction until
            // endTransaction commits or rolls back.
            connection.setAutoCommit(false);
        } catch (Exception e) {
            throw new KaleidoStorageException(e, "Failed to set commit mode to manual.");
        }
    }

    @Override public void endTransaction(boolean transactionSuccess) throws KaleidoStorageException {
        try {
            if (transactionSuccess) {
                connection.commit();
            } else {
                connection.rollback();
            }
        } catch (Exception e) {
            throw new KaleidoStorageException(e);
        } finally {
            // Auto-commit is restored even when commit or rollback fails. An exception thrown here
            // replaces any exception from the try block.
            try {
                connection.setAutoCommit(true);
            } catch (Exception e) {
                throw new KaleidoStorageException(e, "Failed to set commit mode to auto.");
            }
        }
    }

    Connection getConnection() {
        return this.connection;
    }

    @Override public void close() throws KaleidoStorageException {
        try {
            connection.close();
        } catch (Exception e) {
            throw new KaleidoStorageException(e, "Failed to close Database");
        }
    }

    @Override public boolean inTransaction() {
        return false;
    }
}
