/*
 * Funnels all access to one SQLiteLogger through a single lock, so transactional tasks, plain
 * tasks and close never overlap. withTransaction begins a transaction, runs the task, and ends the
 * transaction with the task's boolean result deciding whether it commits. execute ignores that
 * result.
 */
package com.naver.kaleido;

class SQLiteLoggerSafeExecutor {
    private SQLiteLogger logger;
    private final Object transLock = new Object();

    abstract static class SQLiteTask {
        public abstract boolean execute(SQLiteLogger logger) throws KaleidoStorageException;
    }

    public SQLiteLoggerSafeExecutor(SQLiteLogger logger) {
        this.logger = logger;
    }

    void withTransaction(SQLiteTask task) throws KaleidoStorageException {
        synchronized(transLock) {
            // Stays false when the task throws, so endTransaction is then told to roll back.
            boolean success = false;
            try {
                logger.beginTransaction();
                success = task.execute(logger);
            } catch (Exception e) {
                throw new KaleidoStorageException(e);
            } finally {
                // An exception from endTransaction replaces one already thrown by the task.
                try {
                    logger.endTransaction(success);
                } catch (Exception e) {
                    throw new KaleidoStorageException(e);
                }
            }
        }
    }

    void execute(SQLiteTask task) throws KaleidoStorageException {
        synchronized (transLock) {
            try {
                task.execute(logger);
            } catch (Exception e) {
                throw new KaleidoStorageException(e);
            }
        }
    }

    public void close() throws KaleidoStorageException {
        synchronized (transLock) {
            logger.close();
        }
    }
}
