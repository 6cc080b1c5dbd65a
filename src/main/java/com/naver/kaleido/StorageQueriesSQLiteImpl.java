/*
 * Implements the storage queries on SQLite by handing each one to a SQLiteLoggerSafeExecutor as a
 * small SQLiteTask that calls the static helpers of the Table4* classes. Methods that write go
 * through withTransaction, so a multi-step change such as inserting a client and creating its
 * history table is submitted as one task; reads go through execute. Each task writes its result
 * into a one-element array, which the method returns after the executor call. Most methods keyed
 * by dataIntKey return early without touching the executor when the key is negative. The executor
 * is closed once the reference count kept by ref() and unref() drops to zero in close().
 */
package com.naver.kaleido;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.SQLiteLoggerSafeExecutor.SQLiteTask;

/**
 * Managed by refcount.
 * It's closed when no more reference left.
 *
 * Not thread-safe class.
 */
class StorageQueriesSQLiteImpl implements StorageQueries {
  /**
   * Shared by all instances; in this class it only reports the connection being closed.
   */
  final static Logger log = LoggerFactory.getLogger(StorageQueriesSQLiteImpl.class);

  /**
   * Every query runs through this executor; it wraps the SQLiteLogger given to the constructor and
   * is closed by close() once the reference count reaches zero.
   */
  private SQLiteLoggerSafeExecutor executor;
  /**
   * Number of holders counted by ref() and unref(); it starts at 0, so a new instance reports
   * isOpened() false until ref() is called.
   */
  private int ref;

  /**
   * Constructor
   * @param sqlite SQLiteLogger to be wrapped
   */
  public StorageQueriesSQLiteImpl(SQLiteLogger sqlite) {
    this.executor = new SQLiteLoggerSafeExecutor(sqlite);
    this.ref = 0;
  }

  @Override
  public void initWorkspaceTables() throws KaleidoStorageException {
    // Creates the client, datatype, snapshot and schema tables in one task; history tables are not
    // made here but per client key by insertClient. The task returns whatever Table4Schema.migrate
    // reports, so migration runs after all four tables exist.
    executor.withTransaction(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        Table4Client.createTable(sqlite);

        Table4DataType.createTable(sqlite);

        Table4Snapshot.createTable(sqlite);

        Table4Schema.createTable(sqlite);
        return Table4Schema.migrate(sqlite);
      }
    });
  }

  @Override
  public int insertClient(final ClientId cid, final long createTime, final long accessTime, final int state) throws KaleidoStorageException {
    // A one-element array lets the anonymous task, which can only capture final locals, hand back
    // the generated key; if the slot is never written the method returns 0.
    final int[] clientKey = new int[1];
    executor.withTransaction(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        clientKey[0] = Table4Client.insertClient(sqlite, cid, createTime, accessTime, state);
        // The new key is stored on the ClientId before the history table is created, and later
        // calls such as updateClient and deleteClient read it back through cid.getKey().
        cid.setKey(clientKey[0]);

        // A history table is created per client key, so this must follow the insert that produced
        // the key; both steps run in the same withTransaction call.
        Table4History.createTable(sqlite, clientKey[0]);
        return true;
      }
    });
    return clientKey[0];
  }

  @Override
  public int updateClient(final ClientId cid, final long accessTime, final byte[] uid) throws KaleidoStorageException {
    executor.withTransaction(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        // Updates the row by its integer key, also writing the client number taken from cid.
        Table4Client.updateClient(sqlite, cid.getKey(), accessTime, uid, cid.getNum());
        return true;
      }
    });
    // Always returns 0, whatever the update did.
    return 0;
  }

  @Override
  public void changeCuid(final ClientId cid) throws KaleidoStorageException {
    executor.withTransaction(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        // Writes the ClientId's current cuid bytes, so the new value must already be set on cid.
        Table4Client.updateCuid(sqlite, cid.getKey(), cid.getBytesCuid());
        return true;
      }
    });
  }


  @Override
  public void deleteClient(final ClientId cid) throws KaleidoStorageException {
    executor.withTransaction(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        // if client doesn't exist
        if (!Table4Client.existClient(sqlite, cid.getLocalKey())) {
          // Returning false here skips every deletion below, so deleting an unknown client leaves
          // storage unchanged.
          return false;
        }

        // Existence is checked and the client row deleted by the local key, while history,
        // snapshots and datatypes are removed by the integer key from cid.getKey().
        int clientKey = cid.getKey();

        // Dependent data goes first (history table, then snapshots, then datatypes) and the client
        // row last, all in the one task.
        Table4History.dropTable(sqlite, clientKey);

        Table4Snapshot.deleteAllSnapshotInClient(sqlite, clientKey);

        Table4DataType.deleteAllDatatypesInClient(sqlite, clientKey);

        Table4Client.deleteClient(sqlite, cid.getLocalKey());
        return true;
      }
    });
  }

  @Override
  public List<String> getClientList() throws KaleidoStorageException {
    // Raw List array so the task can store the result list; the method returns it unchecked as
    // List<String>.
    final List[] clients = new List[1];
    executor.execute(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        clients[0] = Table4Client.getClientList(sqlite);
        return false;
      }
    });
    return clients[0];
  }

  @Override
  public boolean existClient(final String name) throws KaleidoStorageException {
    final boolean[] exist = new boolean[1];

    executor.execute(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        exist[0] = Table4Client.existClient(sqlite, name);
        return false;
      }
    });

    return exist[0];
  }

  @Override
  public RecordClient loadClient(final String name) throws KaleidoStorageException {

    final RecordClient[] client = new RecordClient[1];

    executor.execute(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        client[0] = Table4Client.loadClient(sqlite, name);
        return true;
      }
    });

    return client[0];
  }

  @Override
  public void updateClientState(final int key, final long accessTime, final int state) throws KaleidoStorageException {
    executor.withTransaction(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        // Identifies the client only by its integer key, unlike the methods above that take a
        // ClientId.
        Table4Client.updateClientState(sqlite, key, accessTime, state);
        return true;
      }
    });
  }

  @Override
  public int insertDatatype(final ClientId cid, final PrivKaleidoData.KaleidoDataTypeImpl datatype) throws KaleidoStorageException {
    final int[] key = new int[1];
    executor.withTransaction(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        // The datatype row is inserted under the owning client's key, and the key it returns ties
        // the snapshot row to it; the same key is returned to the caller.
        key[0] = Table4DataType.insertDatatype(sqlite, cid.getKey(), datatype);

        Table4Snapshot.insertSnapshot(sqlite, key[0], datatype.getSnapshot());
        return true;
      }
    });
    return key[0];
  }

  @Override
  public void updateDatatype(final int dataIntKey, final KaleidoDataTypeImpl datatype) throws KaleidoStorageException {
    // A negative key makes this a no-op that never reaches the executor; most methods below share
    // this guard, with reads returning an empty result instead.
    if (dataIntKey < 0) {
      return;
    }
    executor.withTransaction(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        // Row and snapshot are both updated by dataIntKey in the same task, so they are written
        // together.
        Table4DataType.updateDatatype(sqlite, dataIntKey, datatype);

        Table4Snapshot.updateSnapshot(sqlite, dataIntKey, datatype.getSnapshot());
        return true;
      }
    });
  }

  @Override
  public void updateDatatypeKey(final int dataIntKey, final String key) throws KaleidoStorageException {
    if (dataIntKey < 0) {
      return;
    }
    executor.withTransaction(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        Table4DataType.updateKey(sqlite, dataIntKey, key);
        return true;
      }
    });
  }

  @Override
  public SimpleEntry<Integer, RecordKaleidoData> loadDatatype(final ClientId cid, final String dataKey) throws KaleidoStorageException {

    // Raw SimpleEntry array to carry the loaded pair out of the task; it is returned unchecked as
    // SimpleEntry<Integer, RecordKaleidoData>.
    final SimpleEntry[] entry = new SimpleEntry[1];

    executor.execute(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        entry[0] = Table4DataType.loadDatatype(sqlite, cid, dataKey);
        return true;
      }
    });

    return entry[0];
  }

  @Override
  public RecordKaleidoData getRawDataType(final ClientId cid, final int dataIntKey) throws KaleidoStorageException {
    final RecordKaleidoData[] data = new RecordKaleidoData[1];

    executor.execute(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        data[0] = Table4DataType.getRawDatatype(sqlite, cid, dataIntKey);
        return true;
      }
    });

    return data[0];
  }

  @Override
  public Map<Integer, KaleidoDataTypeImpl> prefetchAllDatatypes(final ClientId cid) throws KaleidoStorageException {
    final Map[] map = new Map[1];

    executor.execute(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        map[0] = Table4DataType.prefetchAllDatatypes(sqlite, cid);
        return true;
      }
    });

    return map[0];
  }

  @Override
  public KaleidoDataTypeImpl prefetchDatatype(final ClientId cid, final int dataIntKey)
    throws KaleidoStorageException {
    final KaleidoDataTypeImpl[] ret = new KaleidoDataTypeImpl[1];

    executor.execute(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        ret[0] = Table4DataType.prefetchDatatype(sqlite, cid, dataIntKey);
        return true;
      }
    });

    return ret[0];
  }

  @Override
  public void deleteDatatype(final ClientId cid, final int dataIntKey, final String key) throws KaleidoStorageException {
    if (dataIntKey < 0) {
      return;
    }
    executor.withTransaction(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        // Snapshot and datatype rows are found by client key plus the string data key, while
        // history is cleared by dataIntKey, so both keys must refer to the same datatype.
        Table4Snapshot.deleteSnapshot(sqlite, cid.getKey(), key);

        Table4DataType.deleteDatatype(sqlite, cid.getKey(), key);

        Table4History.deleteAllOperations(sqlite, cid.getKey(), dataIntKey);
        return true;
      }
    });
  }

  /**
   * The only synchronized method here: two pack inserts on this instance cannot interleave, though
   * the other methods are not locked against them.
   */
  @Override
  public synchronized void insertOpQueuePack(final ClientId cid, final int dataIntKey, final CheckPoint cp, final List<Operation> operations, final boolean reset) throws KaleidoStorageException {
    if (dataIntKey < 0) {
      return;
    }
    executor.withTransaction(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        // reset
        if (reset) {
          // With reset true, all stored history for this datatype is cleared first, so the pack
          // replaces rather than extends it.
          Table4History.deleteAllOperations(sqlite, cid.getKey(), dataIntKey);
        }

        for (Operation operation : operations) {
          // Every operation of the pack is stored as a remote operation, in list order; an empty
          // list inserts nothing, but the checkpoint is still updated.
          Table4History.insertRemoteOperation(sqlite, cid.getKey(), dataIntKey, operation);
        }

        // The checkpoint is written in the same task as the operations, after them.
        Table4DataType.updateCheckPoint(sqlite, dataIntKey, cp);
        return true;
      }
    });
  }

  @Override
  public void insertRemoteOperation(final ClientId cid, final int dataIntKey, final Operation op) throws KaleidoStorageException {
    if (dataIntKey < 0) {
      return;
    }
    executor.withTransaction(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        Table4History.insertRemoteOperation(sqlite, cid.getKey(), dataIntKey, op);
        return true;
      }
    });
  }

  @Override
  public void deleteOperation(final ClientId cid, final int dataIntKey, final long localLamport) throws KaleidoStorageException {
    if (dataIntKey < 0) {
      return;
    }
    executor.withTransaction(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        // Removes operations matching the client key, datatype key and local lamport.
        Table4History.deleteOperation(sqlite, cid.getKey(), dataIntKey, localLamport);
        return true;
      }
    });
  }

  @Override
  public void insertLocalOperation(final ClientId cid, final int dataIntKey, final Operation op) throws KaleidoStorageException {
    if (dataIntKey < 0) {
      return;
    }
    executor.withTransaction(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        Table4History.insertLocalOperation(sqlite, cid.getKey(), dataIntKey, op);
        return true;
      }
    });
  }

  @Override
  public List<Operation> getOperationsFromLocalLamport(final ClientId cid, final int dataIntKey, final long clientLamport) throws KaleidoStorageException {
    if (dataIntKey < 0) {
      // A new mutable ArrayList is returned for a negative key, so this guard never yields null.
      return new ArrayList<>();
    }

    final List[] operations = new List[1];

    executor.execute(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        operations[0] = Table4History.getOperationsFromLocalLamport(sqlite, cid, dataIntKey, clientLamport);
        return true;
      }
    });

    return operations[0];
  }

  @Override
  public int getMaxSeq(final ClientId cid, final int dataIntKey) throws KaleidoStorageException {
    if (dataIntKey < 0) {
      // Returns Integer.MIN_VALUE for a negative key without querying storage.
      return Integer.MIN_VALUE;
    }
    final int[] maxSeq = new int[1];
    executor.execute(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        maxSeq[0] = Table4History.getMaxSeq(sqlite, cid, dataIntKey);
        return true;
      }
    });
    return maxSeq[0];
  }

  @Override
  public List<Operation> getOperationsBetweenLocalLamports(final ClientId cid,
                                                           final int dataIntKey,
                                                           final long fromLamport,
                                                           final long toLamport) throws KaleidoStorageException {
    if (dataIntKey < 0) {
      return new ArrayList<>();
    }
    final List[] operations = new List[1];

    executor.execute(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        operations[0] = Table4History.getOperationsBetweenClientLamports(sqlite, cid, dataIntKey, fromLamport, toLamport);
        return true;
      }
    });
    return operations[0];
  }

  @Override
  public String getAllSeqOfLocalOperations(final ClientId cid, final int dataIntKey) throws KaleidoStorageException {
    if (dataIntKey < 0) {
      // Returns an empty string for a negative key without querying storage.
      return "";
    }

    final String[] ret = new String[1];

    executor.execute(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        ret[0] = Table4History.getAllSeqOfLocalOperations(sqlite, cid, dataIntKey);
        return true;
      }
    });

    return ret[0];
  }

  @Override
  public List<Operation> getOpQueuePackOpFromLocalLamport(final ClientId cid,
                                                          final int dataIntKey,
                                                          final long lamport) throws KaleidoStorageException {
    if (dataIntKey < 0) {
      return new ArrayList<>();
    }
    final List[] operations = new List[1];

    executor.execute(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        operations[0] = Table4History.getOpQueuePackOpFromLocalLamport(sqlite, cid, dataIntKey);
        return true;
      }
    });
    return operations[0];
  }

  @Override
  public void deleteOpQueuePackOperations(final ClientId cid, final int dataIntKey) throws KaleidoStorageException {
    if (dataIntKey < 0) {
      return;
    }
    executor.withTransaction(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        Table4History.deleteOpQueuePackOperations(sqlite, cid.getKey(), dataIntKey);
        return true;
      }
    });
  }

  @Override
  public List<Operation> getAllOperations(final ClientId cid, final int dataIntKey) throws KaleidoStorageException {
    if (dataIntKey < 0) {
      return new ArrayList<>();
    }
    final List[] operations = new List[1];

    executor.execute(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        operations[0] = Table4History.getAllOperationsOfDatatype(sqlite, cid, dataIntKey);
        return true;
      }
    });
    return operations[0];
  }

  @Override
  public LinkedList<Operation> getLocalOperationsFromSeq(final ClientId cid, final int dataIntKey, final int seq) throws KaleidoStorageException {
    if (dataIntKey < 0) {
      // Returns a new empty LinkedList here, matching the declared LinkedList return type.
      return new LinkedList<>();
    }
    final LinkedList[] operations = new LinkedList[1];

    executor.execute(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        operations[0] = Table4History.getLocalOperationsFromSeq(sqlite, cid, dataIntKey, seq);
        return true;
      }
    });
    return operations[0];
  }

  @Override
  public void resetToSnapshot(final ClientId cid,
                              final int dataIntKey,
                              final KaleidoDataTypeImpl datatype,
                              final OpQueue opList) throws KaleidoStorageException {
    if (dataIntKey < 0) {
      return;
    }
    executor.withTransaction(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        // Datatype
        Table4DataType.updateDatatype(sqlite, dataIntKey, datatype);

        // The snapshot is rewritten alongside the datatype row so both reflect the state being
        // reset to.
        Table4Snapshot.updateSnapshot(sqlite, dataIntKey, datatype.getSnapshot());

        // clear old operations
        Table4History.deleteAllOperations(sqlite, cid.getKey(), dataIntKey);

        // insert remaining potential local ops
        for (Operation operation : opList) {
          // Runs after the history is cleared, so opList's operations are the only ones left for
          // this datatype; each is stored as a local operation, not a remote one.
          Table4History.insertLocalOperation(sqlite, cid.getKey(), dataIntKey, operation);
        }

        return true;
      }
    });
  }

  @Override
  public void updateDatatypeOwner(final ClientId cid, final int dataIntKey) throws KaleidoStorageException {
    if (dataIntKey < 0) {
      return;
    }
    executor.withTransaction(new SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger sqlite) throws KaleidoStorageException {
        // The owner comes from cid and is written both to the datatype row and to the stored
        // create operation, in one task so they stay in step.
        Table4DataType.updateOwner(sqlite, dataIntKey, cid.getOwner());

        Table4History.updateOwnerOfCreateOperation(sqlite, cid, dataIntKey);
        return true;
      }
    });
  }

  @Override
  public void close() throws KaleidoStorageException {
    // Each close() gives up one reference, and the executor is closed only when the count reaches
    // exactly 0. For example, after two ref() calls the first close() leaves 1 and the second
    // closes it; a close() with no prior ref() drops the count to -1 and closes nothing.
    if (unref() == 0) {
      log.info("SQLite connection closed");
      executor.close();
    }
  }

  @Override
  public int ref() {
      // Pre-increment, so the returned value is the count including this reference.
      return ++ref;
  }

  @Override
  public int unref() {
    // Returns the count left after the release; close() relies on this value.
    return --ref;
  }

  @Override
  public boolean isOpened() {
    return (ref > 0);
  }
}
