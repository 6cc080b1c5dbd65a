/*
 * Picks the storage backend by password: any non-null password, even an empty one, gives the
 * encrypted Couchbase SQLCipher logger; null gives the plain JDBC logger.
 */
package com.naver.kaleido;

class SQLiteLoggerJavaFactory {
    static SQLiteLogger create(String name, String password) {
        SQLiteLogger logger = null;

        if (password != null) {
            logger = new SQLiteLoggerJavaCouchbase(name, password);
        } else {
            logger = new SQLiteLoggerJavaDefault(name);
        }

        return logger;
    }
}
