/*
 * Stores and loads per-client data-type records in the SQLite DATATYPES table. All SQL sits in one
 * static query map, filled once by the static initializer, and each public method looks up a
 * statement by its "@" name and binds positional arguments through the logger's execute, insert or
 * query. Reads use anonymous QueryTask callbacks that write into a one-element array captured from
 * the enclosing method, because an inner class cannot assign an outer local. The method then
 * returns that slot, which stays null if the cursor was null or matched nothing. createTable must
 * have run before any other call touches the table.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivUid.Dtuid;
import com.naver.kaleido.SQLiteLogger.QueryTask;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Table4DataType
{
  /**
   * Shared by every method below. The static initializer fills it when the class is initialized,
   * so it is populated before any static method can run.
   */
  private static QueryMap queries = new QueryMap();

  static
  {
    initializeQueries();
  }

  public static void createTable(SQLiteLogger logger) throws KaleidoStorageException
  {
    // The index is created after the table because it refers to it. IF NOT EXISTS on both
    // statements makes repeated calls harmless.
    logger.execute(queries.get("@create-table"));
    logger.execute(queries.get("@create-index"));
  }

  public static void dropTable(SQLiteLogger logger) throws KaleidoStorageException
  {
    // In SQLite, dropping a table also removes its indexes, including idx_client_key_type.
    logger.execute(queries.get("@drop-table"));
  }

  public static int insertDatatype(SQLiteLogger logger, int clientKey, PrivKaleidoData.KaleidoDataTypeImpl d) throws KaleidoStorageException
  {
    return (int) logger.insert(queries.get("@insert-datatype"),
        clientKey,
        d.getDtuid().toBytes(),
        d.getKey(),
        d.getFullType().code,
        d.encodeTypeSpec(),
        d.getEpoch(),
        d.getLamport(),
        d.getSeq(),
        d.getFullState().getCode(),
        d.getCheckPoint().getSseq(),
        d.getCheckPoint().getCseq(),
        d.getProperty().toBytes(false));
  }

  public static void updateDatatype(SQLiteLogger logger, int dataIntKey, PrivKaleidoData.KaleidoDataTypeImpl d) throws KaleidoStorageException
  {
    // Rewrites every mutable column, but ClientKey, Key, Type and TypeSpec keep their inserted
    // values. Renaming goes through updateKey instead. The trailing dataIntKey binds the WHERE
    // clause.
    logger.execute(queries.get("@update-datatype"),
        d.getDtuid().toBytes(),
        d.getEpoch(),
        d.getLamport(),
        d.getSeq(),
        d.getFullState().getCode(),
        d.getCheckPoint().getSseq(),
        d.getCheckPoint().getCseq(),
        d.getProperty().toBytes(false),
        dataIntKey);
  }

  public static void updateKey(SQLiteLogger logger, int dataIntKey, String key) throws KaleidoStorageException
  {
    logger.execute(queries.get("@update-key"), key, dataIntKey);
  }

  public static void updateDatatypeAttached(SQLiteLogger logger, int clientKey, int state, String key, byte[] dtuid) throws KaleidoStorageException
  {
    // The bind order differs from the parameter order: dtuid and state fill SET, then clientKey
    // and key fill WHERE. The row is matched by client and key rather than DataIntKey, so a
    // missing match changes nothing.
    logger.execute(queries.get("@update-datatype-attached"),
        dtuid,
        state,
        clientKey,
        key);
  }

  public static void updateCheckPoint(SQLiteLogger logger, int dataIntKey, CheckPoint cp) throws KaleidoStorageException
  {
    // sseq is stored in CpLamport and cseq in CpSeq. The row mappers read them back as a long and
    // an int respectively.
    logger.execute(queries.get("@update-check-point"),
        cp.getSseq(),
        cp.getCseq(),
        dataIntKey);
  }

  public static void deleteDatatype(SQLiteLogger logger, int clientKey, String key) throws KaleidoStorageException
  {
    // Only DATATYPES rows are removed here. SNAPSHOT rows sharing the same DataIntKey are not
    // touched by this statement.
    logger.execute(queries.get("@delete-datatype"), clientKey, key);
  }

  public static void deleteAllDatatypesInClient(SQLiteLogger logger, int clientKey) throws KaleidoStorageException
  {
    logger.execute(queries.get("@delete-all-datatype-in-client"), clientKey);
  }

  /**
   * Builds a live object keyed by its DataIntKey. The snapshot argument is always null, even when
   * the cursor comes from a query that joins SNAPSHOT, as prefetchDatatype's does.
   */
  private static AbstractMap.SimpleEntry<Integer, KaleidoDataTypeImpl> cursorToDatatype(final int clientNum, final SQLiteCursor c)
      throws KaleidoStorageException
  {
    return new AbstractMap.SimpleEntry<Integer, KaleidoDataTypeImpl>(c.getInt("DataIntKey"),
        PrivDataFactory.DataFactory.create(clientNum,
            c.getBlob("Dtuid"),
            c.getString("Key"),
            c.getByte("Type"),
            c.getBlob("TypeSpec"),
            c.getShort("Epoch"),
            c.getLong("Lamport"),
            c.getInt("Seq"),
            c.getInt("State"),
            c.getLong("CpLamport"),
            c.getInt("CpSeq"),
            null, // snapshot, avoid to allocate memory
            c.getBlob("Property")));
  }

  private static RecordKaleidoData cursorToRawData(final int clientNum, final SQLiteCursor c)
  {
    return new RecordKaleidoData(c.getInt("DataIntKey"),
        c.getBlob("Dtuid"),
        c.getString("Key"),
        c.getByte("Type"),
        c.getBlob("TypeSpec"),
        c.getShort("Epoch"),
        c.getLong("Lamport"),
        clientNum,
        c.getInt("Seq"),
        c.getInt("State"),
        c.getLong("CpLamport"),
        c.getInt("CpSeq"),
        c.getBlob("Snapshot"),
        c.getBlob("Property"));
  }

  /**
   * Does a read-modify-write of the Property blob: decode it, set the owner, re-encode it. The
   * decoded properties are collected first and written only after query returns, so no update runs
   * while the cursor is still being iterated. DataIntKey is the primary key, so at most one
   * property is written, and none if the key is absent.
   */
  public static void updateOwner(SQLiteLogger logger, int dataIntKey, final Dtuid owner) throws KaleidoStorageException
  {
    final List<DataProperty> propList = new ArrayList<DataProperty>();
    logger.query(new QueryTask()
    {
      @Override
      public void handle(SQLiteCursor c)
      {
        if (c == null) {
          return;
        }

        while (c.next()) {
          DataProperty p = DataProperty.fromBytes(c.getBlob("Property"), false);
          p.setOwner(owner);
          propList.add(p);
        }
      }
    }, queries.get("@load-property-with-dataintkey"), dataIntKey);

    for (DataProperty p : propList) {
      logger.execute(queries.get("@update-property"), p.toBytes(false), dataIntKey);
    }
  }

  public static Map<Integer, KaleidoDataTypeImpl> prefetchAllDatatypes(SQLiteLogger logger, final ClientId cid) throws KaleidoStorageException
  {
    // Generic arrays cannot be created with a type argument, so a raw Map[] is used here. The
    // result is an empty map when the client has no rows and null when the cursor is null.
    final Map<Integer, KaleidoDataTypeImpl>[] ret = new Map[1];
    logger.query(new QueryTask()
    {
      @Override
      public void handle(SQLiteCursor c) throws KaleidoStorageException
      {
        if (c == null) {
          return;
        }

        Map<Integer, KaleidoDataTypeImpl> dataMap = new HashMap<Integer, KaleidoDataTypeImpl>();
        while (c.next()) {
          // The row filter uses cid.getKey(), while the factory receives cid.getNum() as the
          // client number.
          AbstractMap.SimpleEntry<Integer, KaleidoDataTypeImpl> entry = cursorToDatatype(cid.getNum(), c);
          dataMap.put(entry.getKey(), entry.getValue());
        }
        ret[0] = dataMap;
      }
    }, queries.get("@prefetch-all-datatypes"), cid.getKey());

    return ret[0];
  }

  public static KaleidoDataTypeImpl prefetchDatatype(SQLiteLogger logger, final ClientId cid, int dataIntKey)
      throws KaleidoStorageException
  {
    final KaleidoDataTypeImpl[] ret = new KaleidoDataTypeImpl[1];
    logger.query(new QueryTask()
    {
      @Override
      public void handle(SQLiteCursor c) throws KaleidoStorageException
      {
        if (c == null) {
          return;
        }

        // If the join yields several rows, the last one wins. The result is null when DataIntKey
        // is unknown or has no SNAPSHOT row, because the inner join drops it.
        while (c.next()) {
          AbstractMap.SimpleEntry<Integer, KaleidoDataTypeImpl> entry = cursorToDatatype(cid.getNum(), c);
          ret[0] = entry.getValue();
        }
      }
    }, queries.get("@load-datatype-with-dataintkey"), dataIntKey);

    return ret[0];
  }

  public static AbstractMap.SimpleEntry<Integer, RecordKaleidoData> loadDatatype(SQLiteLogger logger, final ClientId cid, String key)
      throws KaleidoStorageException
  {
    // Raw array because a generic SimpleEntry array cannot be created. The result is null when no
    // DATATYPES row for client and key joins a SNAPSHOT row.
    final AbstractMap.SimpleEntry[] ret = { null };
    logger.query(new QueryTask()
    {
      @Override
      public void handle(SQLiteCursor c)
      {
        if (c == null) {
          return;
        }

        int count = 0;
        while (c.next()) {
          count++;
          // The index on (ClientKey, Key, Type) is not unique, so one key per client is enforced
          // only here, at read time. The unchecked exception escapes handle on the second row.
          if (count > 1) {
            throw new RuntimeException("Duplicated data objects are not allowed");
          }
          RecordKaleidoData entry = cursorToRawData(cid.getNum(), c);
          ret[0] = new AbstractMap.SimpleEntry<Integer, RecordKaleidoData>(entry.dataIntKey, entry);
        }
      }
    }, queries.get("@load-datatype"), cid.getKey(), key);

    return ret[0];
  }

  public static RecordKaleidoData getRawDatatype(SQLiteLogger logger, final ClientId cid, int dataIntKey)
      throws KaleidoStorageException
  {
    final RecordKaleidoData[] ret = { null };
    logger.query(new QueryTask()
    {
      @Override
      public void handle(SQLiteCursor c)
      {
        if (c == null) {
          return;
        }

        int count = 0;
        while (c.next()) {
          count++;
          // DataIntKey is unique in DATATYPES, but the join can still return several rows if
          // SNAPSHOT holds more than one row for the same DataIntKey.
          if (count > 1) {
            throw new RuntimeException("Duplicated data objects are not allowed");
          }
          ret[0] = cursorToRawData(cid.getNum(), c);
        }
      }
    }, queries.get("@load-datatype-with-dataintkey"), dataIntKey);

    return ret[0];
  }

  private static void initializeQueries()
  {
    // INTEGER PRIMARY KEY makes DataIntKey the SQLite rowid alias. TypeSpec is the only nullable
    // column.
    queries.addQuery("@create-table", "CREATE TABLE IF NOT EXISTS DATATYPES ("
        + "\nDataIntKey      INTEGER     PRIMARY KEY,"
        + "\nClientKey       INTEGER     NOT NULL,"
        + "\nDtuid           BLOB        NOT NULL,"
        + "\nKey             TEXT        NOT NULL,"
        + "\nType            TINYINT     NOT NULL,"
        + "\nTypeSpec        BLOB,"
        + "\nEpoch           SMALLINT    NOT NULL,"
        + "\nLamport         BIGINT      NOT NULL,"
        + "\nSeq             INTEGER     NOT NULL,"
        + "\nState           INTEGER     NOT NULL,"
        + "\nCpLamport       BIGINT      NOT NULL," // check point
        + "\nCpSeq           INTEGER     NOT NULL," // check point
        + "\nProperty        BLOB        NOT NULL)");

    queries.addQuery("@create-index", "CREATE INDEX IF NOT EXISTS idx_client_key_type"
        + " ON DATATYPES (ClientKey, Key, Type)");

    queries.addQuery("@insert-client", "INSERT INTO CLIENTS (ClientNum, Cuid, LocalKey, Owner,"
        + " OwnerType, CreateTime, AccessTime, State)"
        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

    queries.addQuery("@drop-table", "DROP TABLE DATATYPES");

    queries.addQuery("@insert-datatype", "INSERT INTO DATATYPES (ClientKey, Dtuid, Key, Type,"
        + " TypeSpec, Epoch, Lamport, Seq, State, CpLamport, CpSeq, Property)"
        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

    queries.addQuery("@delete-datatype", "DELETE FROM DATATYPES WHERE ClientKey = ? AND Key = ?");

    queries.addQuery("@delete-all-datatype-in-client", "DELETE FROM DATATYPES WHERE ClientKey = ?");

    queries.addQuery("@update-datatype", "UPDATE DATATYPES SET Dtuid = ?, Epoch = ?, Lamport = ?, Seq = ?,"
        + " State = ?, CpLamport = ?, CpSeq = ?, Property = ?"
        + " WHERE DataIntKey = ?");

    queries.addQuery("@update-key", "UPDATE DATATYPES SET Key = ? WHERE DataIntKey = ?");

    queries.addQuery("@update-datatype-attached", "UPDATE DATATYPES SET Dtuid = ?, State = ?"
        + " WHERE ClientKey = ? AND Key = ?");

    queries.addQuery("@update-check-point", "UPDATE DATATYPES SET CpLamport = ?, CpSeq = ?"
        + " WHERE DataIntKey = ?");

    // SELECT * on DATATYPES alone carries no Snapshot column, which matches cursorToDatatype not
    // reading one.
    queries.addQuery("@prefetch-all-datatypes", "SELECT * FROM DATATYPES WHERE ClientKey = ?");

    // The inner join means a data type without a SNAPSHOT row is invisible to loadDatatype.
    queries.addQuery("@load-datatype", "SELECT DATATYPES.DataIntKey, ClientKey, Dtuid, Key, Type,"
        + " TypeSpec, Epoch, Lamport, Seq, State, CpLamport, CpSeq, Snapshot, Property"
        + " FROM DATATYPES INNER JOIN SNAPSHOT ON DATATYPES.DataIntKey = SNAPSHOT.DataIntKey WHERE ClientKey = ? AND Key = ?");

    queries.addQuery("@load-datatype-with-dataintkey", "SELECT DATATYPES.DataIntKey, ClientKey, Dtuid, Key, Type,"
        + " TypeSpec, Epoch, Lamport, Seq, State, CpLamport, CpSeq, Snapshot, Property"
        + " FROM DATATYPES INNER JOIN SNAPSHOT ON DATATYPES.DataIntKey = SNAPSHOT.DataIntKey WHERE DATATYPES.DataIntKey = ?");

    queries.addQuery("@load-datatype-with-type", "SELECT DATATYPES.DataIntKey, ClientKey, Dtuid, Key, Type,"
        + " TypeSpec, Epoch, Lamport, Seq, State, CpLamport, CpSeq, Snapshot, Property"
        + " FROM DATATYPES INNER JOIN SNAPSHOT ON DATATYPES.DataIntKey = SNAPSHOT.DataIntKey WHERE ClientKey = ? AND Key = ? AND Type = ?");

    queries.addQuery("@load-all-datatype-info-in-client", "SELECT Key, Type, TypeSpec, State FROM DATATYPES"
        + " WHERE ClientKey = ?");

    // This query and @update-property together form updateOwner's read-modify-write on the
    // Property blob.
    queries.addQuery("@load-property-with-dataintkey", "SELECT Property FROM DATATYPES WHERE DataIntKey = ?");

    queries.addQuery("@update-property", "UPDATE DATATYPES SET Property = ? WHERE DataIntKey = ?");
  }
}
