/*
 * Holds the shared runtime of every replicated data type: identity, lifecycle state, operation
 * ids, the checkpoint against the server and a buffer of unsent local operations. Local edits go
 * through execute, which numbers each operation, applies it, then hands it to the broker for
 * storage and delivery. Incoming server packs go through the inner applier, which drops
 * duplicates, moves the checkpoint forward, replays remote operations and changes state in a fixed
 * order. Handler callbacks are collected in a HandlerCaller and run later on an executor. One
 * read/write lock guards the mutable state.
 */
package com.naver.kaleido;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.naver.kaleido.LogUtils.LogHeader;
import com.naver.kaleido.OnState.Code;
import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataType.FullDataType;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivKaleidoAce.Ace;
import com.naver.kaleido.PrivLogHelper.LogHelper;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperationType.OperationType;
import com.naver.kaleido.PrivOperations.CreateOperation;
import com.naver.kaleido.PrivOperations.DeleteOperation;
import com.naver.kaleido.PrivOperations.OpQueuePackOperation;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivOperations.PropertyOperation;
import com.naver.kaleido.PrivOperations.SnapshotOperation;
import com.naver.kaleido.PrivPermission.FullPermission;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Dtuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PrivKaleidoData {
  public static abstract class KaleidoDataTypeImpl implements KaleidoDataType {
    protected static final Logger logger = LoggerFactory.getLogger(KaleidoDataTypeImpl.class);

    /**
     * Sentinel compared by identity. execute returns it when an operation was refused or did
     * nothing, so create, delete and other callers test for it with != rather than equals.
     */
    static final Object NO_OP = new Object();

    // identifications
    private Dtuid dtuid;
    private String key;
    private FullDataType type;
    private FullDataTypeSpec typeSpec;

    // runtime information
    private FullDataState state;
    /**
     * Supplies client number, sequence, lamport and epoch; next() numbers each local operation and
     * rollback() undoes that when the operation turns out to be a no-op.
     */
    private OperationId opId;
    /**
     * Tracks cseq, the last local sequence the server has taken, and sseq, the server sequence
     * already applied here; both only move forward in forwardCheckPoint.
     */
    private CheckPoint checkPoint;
    /**
     * Local operations with seq above checkPoint cseq that have not yet been acknowledged, kept in
     * memory so a push can often skip reading storage.
     */
    private OpQueue localOpBuffer;
    /**
     * Last code delivered to the data handler; ERR_CREATE_KEY_CONFLICT blocks pushes until
     * changeConflictKey clears it back to null.
     */
    private Code resultCode;
    private DataProperty prop;

    final ReadLock readLock;
    final WriteLock writeLock;

    private DataBroker broker;
    private DataHandler<? extends KaleidoDataType> dataHandler;
    protected OperationHandler opHandler;

    protected LogHelper log;

    /**
     * ACL comes from the options when given, else from the client default; the owner is always
     * taken from the client id. A pull-size option is stored as a custom property stamped with the
     * oldest timestamp, so a later PropertyOperation from setMaxPullSize can replace it.
     */
    static DataProperty createDataProperty(KaleidoClientImpl kc, DataTypeOptions option) {
      KaleidoAcl acl = null;
      Integer pullSize = null;
      if (option != null) {
        acl = option.getAcl();
        pullSize = option.getMaxPullOperationSize();
      }

      if (acl == null) {
        acl = kc.getDefaultAcl();
      }

      DataProperty prp = acl.toDataProperty();

      prp.setOwner(kc.getClientId().getOwner());

      if (pullSize != null) {
        prp.updateCustomItem("MaxPullSize", pullSize.toString(), Timestamp.oldest);
      }
      return prp;
    }

    KaleidoDataTypeImpl(Dtuid dtuid, String key, FullDataType type, FullDataTypeSpec spec, int clientNum,
        DataProperty prop) {
      this.dtuid = dtuid;
      this.key = key;
      this.type = type;
      this.typeSpec = spec;

      // A new instance starts as stored only on this device; attach or the first server pack moves
      // it on.
      this.state = FullDataState.LOCALLY_STORED;

      this.opId = new OperationId();
      this.opId.setClientNum(clientNum);

      this.checkPoint = new CheckPoint();
      this.localOpBuffer =
          new OpQueue(Config.Kaleido.getMaxLocalBuffer().intValue());
      this.resultCode = null;

      this.prop = prop;

      ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
      this.readLock = lock.readLock();
      this.writeLock = lock.writeLock();

      // Log header is built from the current dtuid; setDtuid rebuilds it when the id changes.
      this.log = new LogHelper(logger, new LogHeader(null, clientNum, this.dtuid.toString()).get());
      this.log.setAgent(Config.getPlatformId() + "/" + Config.getSdkVersion());
    }

    public void loggingOut() {
      log.loggingOut();
    }

    public LogHelper getLogHelper() { return log; }

    static void checkCreate(KaleidoClientImpl kc, String key) {
      if (kc == null) {
        throw new KaleidoRuntimeException("Kaleido client is not valid");
      }

      // Rejects null or empty keys and keys whose length reaches Config.getMaxDataKeyLength(); a
      // key of exactly that length is refused.
      if (key == null || key.length() <= 0 || key.length() >= Config.getMaxDataKeyLength()) {
        throw new KaleidoRuntimeException(
            "The length of the KaleidoDataType key should be between 0 and 256");
      }

      if (kc.contains(key)) {
        throw new KaleidoRuntimeException("KaleidoDataType \"" + key + "\" has already been attached");
      }

      if (kc.getAuthentication().getOwnerType().equals(UserType.ANONYMOUS)) {
        throw new KaleidoRuntimeException("Anonymous can not create a data type.");
      }
    }

    /**
     * Returns the already attached instance for this key via doGetDataType, or null so the caller
     * knows it must build and attach a new one. Anonymous owners may attach but not
     * attach-or-create.
     */
    @SuppressWarnings("unchecked")
    static <T extends KaleidoDataTypeImpl> T checkAttach(KaleidoClientImpl kc, String key,
        DataType dataType, FullDataTypeSpec typeSpec, DataHandler<? extends KaleidoDataType> handler, boolean attachOrCreate)
        throws KaleidoStorageException {
      if (kc == null) {
        throw new KaleidoRuntimeException("Kaleido client is not valid");
      }

      if (key.length() < 1) {
        throw new KaleidoRuntimeException("The KaleidoDataType key must contain at least one character.");
      }

      if (attachOrCreate && kc.getAuthentication().getOwnerType().equals(UserType.ANONYMOUS)) {
        throw new KaleidoRuntimeException("Anonymous can not use attachOrCreate.");
      }

      if (kc.contains(key)) {
        return (T) kc.doGetDataType(key, dataType, typeSpec, handler);
      }

      return null;
    }

    static void createCommon(
        KaleidoClientImpl kaleido, KaleidoDataTypeImpl kaleidoData, DataHandler<? extends KaleidoDataType> handler) {
      kaleidoData.setDataHandler(handler);
      kaleido.createKaleidoData(kaleidoData);
    }

    /**
     * Order matters: the handler is set before attaching so callbacks reach it, the state is set
     * before the client registers the data, and in attach-or-create mode the CreateOperation runs
     * while the state is still ATTACHING_OR_CREATING, the only state checkStateForExecute accepts
     * CREATE in. The state is then persisted and a sync is reserved.
     */
    static void attachCommon(KaleidoClientImpl kaleido, KaleidoDataTypeImpl kaleidoData,
        boolean attachOrCreate, DataTypeOptions option, DataHandler<? extends KaleidoDataType> handler) {
      try {
        kaleidoData.setDataHandler(handler);
        kaleidoData.attach(
            attachOrCreate ? FullDataState.ATTACHING_OR_CREATING : FullDataState.ATTACHING);

        kaleido.attachKaleidoData(kaleidoData);

        if (attachOrCreate) {
          kaleidoData.create();
          try {
            kaleidoData.updateFullState(FullDataState.ATTACHING_OR_CREATING);
          } catch (KaleidoStorageException e) {
            kaleidoData.invokeDataHandlerForStorageException(e);
          }
        }

        kaleidoData.reserveSync();
      } finally {
        kaleidoData.loggingOut();
      }
    }

    public void setLogHelper(LogHelper log) { this.log = log; }

    /**
     * Drops the buffer and broker, so from now on execute still applies operations locally but
     * neither stores nor delivers them, and the state reports deleted.
     */
    void disconnect() {
      try {
        writeLock.lock();
        localOpBuffer.clear();
        localOpBuffer = null;
        state = FullDataState.MEMORY_ONLY;
        broker = null;
      } finally {
        writeLock.unlock();
      }
    }

    abstract void doUnload();

    void clearLocalBuffer() { this.localOpBuffer.clear(); }

    /**
     * Buffered operations are renumbered too, so operations pushed later carry the new client
     * number rather than the old one.
     */
    void updateClientId(ClientId clientId) {
      try {
        writeLock.lock();

        this.opId.setClientNum(clientId.getNum());
        this.prop.setOwner(clientId.getOwner());
        for (Operation op : this.localOpBuffer) {
          op.setClientNum(clientId.getNum());
        }
      } finally {
        writeLock.unlock();
      }
    }

    /**
     * Returns how many operations were replayed. With updateLocalBuffer set, only this client's
     * operations newer than checkPoint cseq go back into the buffer, rebuilding the set of unsent
     * operations after a reload.
     */
    int restore(List<Operation> ops, boolean updateLocalBuffer) throws KaleidoStorageException {
      int ret = 0;
      for (Operation op : ops) {
        if (restoreOperation(op) == true) {
          ret++;
          // This function can restore stored operations regardless of the existence of datahandler.
          if (updateLocalBuffer && (op.getClientNum() == opId.getClientNum())
              && checkPoint.getCseq() < op.getSeq()) {
            localOpBuffer.append(op);
          }
        } else {
          this.log.info("fails to restore {}", op.toShortString());
        }
      }
      return ret;
    }

    /**
     * For this client's own operation, the state recorded with it is adopted unless that state was
     * ATTACHING or this data is already MEMORY_ONLY. An operation from another client moves
     * attaching or locally stored data to ATTACHED and LOCAL_DELETING to DELETING. Replay then
     * follows without locking.
     */
    boolean restoreOperation(Operation op) throws KaleidoStorageException {
      if (op.getClientNum() == getClientNum()) {
        // state is changed or snapshot is applied.
        if (op.getDataState() != FullDataState.ATTACHING
            && state != FullDataState.MEMORY_ONLY) {
          setFullState(op.getDataState());
        }
      } else {
        // change client is not this client.
        switch (state) {
          case ATTACHING:
          case ATTACHING_OR_CREATING:
          case LOCALLY_STORED:
            setFullState(FullDataState.ATTACHED);
            break;
          case LOCAL_DELETING:
            setFullState(FullDataState.DELETING);
            break;
          default:
            break;
        }
      }
      return replayWithNoLock(op);
    }

    /**
     * Only raises the lamport, never lowers it, and logs the amendment as an error.
     */
    void checkRestoring(long lamport) {
      if (this.opId.getLamport() < lamport) {
        long oldValue = getLamport();
        this.opId.setLamport(lamport);
        log.error("amends lamport {} -> {}", oldValue, getLamport());
      }
    }

    byte[] encodeTypeSpec() {
      return typeSpec.toBytes();
    }

    abstract byte[] getSnapshot();
    abstract void setSnapshot(byte[] snapshot);
    abstract void init(Object o);

    /**
     * Maps the lifecycle state to the byte sent in an OpQueuePack; any state not listed, such as
     * MEMORY_ONLY, throws, and createOpQueuePack only calls this for syncable states.
     */
    private byte getMetaState() {
      switch (this.state) {
        case ATTACHING_OR_CREATING:
          return 3;
        case ATTACHING:
          return 2;
        case LOCALLY_STORED:
          return 1;
        case ATTACHED:
          return 0;
        case LOCAL_DELETING:
          return 9;
        case DELETING:
          return 8;
        case DETACHING:
          return 4;
        default:
          throw new KaleidoRuntimeException("Cannot send in this state : " + this.state.toString());
      }
    }

    // This function generates the Operation at the local site and distributes it to remote objects.
    Object execute(Operation op) {
      Object ret = NO_OP;

      try {
        writeLock.lock();
        if (checkStateForExecute(op.getType())) {
          // The id is taken before executeLocal so the operation carries its seq and lamport; if
          // executeLocal reports NO_OP the id is rolled back and the sequence shows no gap.
          op.setOpId(this.opId.next());
          op.setDataState(getFullState());
          ret = op.executeLocal(this);

          if (ret == NO_OP) {
            op.setOpId(this.opId.rollback());
          } else if (this.state != FullDataState.MEMORY_ONLY && this.broker != null) {
            this.broker.insertLocalOperation(this, op);

            // Buffered only when the broker can sync and the seq is past what the server has
            // already taken; otherwise a later push reads the operation from storage.
            if (this.broker.syncable() && op.getSeq() > this.checkPoint.getCseq()) {
              localOpBuffer.append(op);
            }
            this.broker.deliverOperation(this, op);
          }
        }
      } catch (KaleidoStorageException e) {
        // On a storage failure the broker rolls back, the data drops to MEMORY_ONLY through the
        // handler path and the caller sees NO_OP even if the local change was applied.
        log.error("an error occurs in storing {} with exception {}", op, e.getStackTrace());

        this.broker.rollBack(this);
        invokeDataHandlerForStorageException(e);
        return NO_OP;
      } finally {
        log.loggingOut();
        writeLock.unlock();
      }

      return ret;
    }

    /**
     * Reports that capacity is available for any estimate.
     */
    boolean affordableCapacity(int estimate) {
      return true;
    }

    void invokeDataHandlerForErrorCapacityOverflow() {
      log.warn("Out of capacity: operation is not permitted.");
      if (dataHandler != null) {
        HandlerCaller caller = new HandlerCaller(dataHandler);
        caller.add(
            OnState.create(this, Code.ERR_CAPACITY_OVERFLOW, Config.Kaleido.getCapacityLimit().intValue(), this.getClass()));
        caller.run();
      }
    }

    /**
     * CREATE is accepted straight away only in ATTACHING_OR_CREATING; in any other state it falls
     * through to the DELETE checks, which refuse anonymous or non-writable owners and then allow
     * LOCALLY_STORED or ATTACHED. Other types skip the permission check when MEMORY_ONLY and are
     * also allowed in that state.
     */
    private boolean checkStateForExecute(OperationType type) {
      switch (type) {
        case CREATE:
          if (this.state == FullDataState.ATTACHING_OR_CREATING) {
            return true;
          }
        case DELETE:
          if (getOwnerType() == UserType.ANONYMOUS || isNotWritableOperation()) {
            log.error(
                "\"{}\" ({}) does not allow to execute operations due to no authority", key, this.type.name());
            return false;
          }

          if (this.state == FullDataState.LOCALLY_STORED
              || this.state == FullDataState.ATTACHED) {
            return true;
          }

          break;
        default:
          if (this.state != FullDataState.MEMORY_ONLY && isNotWritableOperation()) {
            log.error(
                "\"{}\" ({}) does not allow to execute operations due to no authority", key, this.type.name());
            return false;
          }

          if (this.state == FullDataState.LOCALLY_STORED
              || this.state == FullDataState.ATTACHED
              || this.state == FullDataState.MEMORY_ONLY) {
            return true;
          }

          break;
      }

      log.warn("{} is not allowed at {} state.", type.name(), this.state.name());
      return false;
    }

    /**
     * Null while no broker is set, so with no broker both the anonymous check and the writable
     * check pass.
     */
    private UserType getOwnerType() {
      return this.broker != null ? this.broker.getClientId().getOwnerType() : null;
    }

    private boolean isNotWritableOperation() {
      return this.broker != null && !this.prop.isWritable(this.broker.getOwner(), getOwnerType());
    }

    /*
     * This function performs the replay of the operation without taking the lock.
     */
    boolean replayWithNoLock(Operation op) throws KaleidoStorageException {
      return replayWithNoLock(op, null);
    }

    /**
     * Own non-snapshot operations with seq not above the current seq were already applied and
     * return false; otherwise the seq advances to the operation's. For example current seq 7 skips
     * an own op with seq 7 and applies seq 8. Lamport is synced before executeRemote and the
     * resulting local lamport is stamped on the operation afterwards.
     */
    boolean replayWithNoLock(Operation op, HandlerCaller<? extends KaleidoDataType> handlerCaller)
        throws KaleidoStorageException {

      if (!(op instanceof SnapshotOperation)) {
        if (getClientNum() == op.getClientNum()) {
          if (this.opId.getSeq() >= op.getSeq()) {
            // already executed operation.
            return false;
          }
          this.opId.setSeq(op.getSeq());
        }
      }

      this.opId.syncLamport(op.getLamport());
      Object ret = op.executeRemote(this);

      // Operation types that return a Runnable from executeRemote get it queued for the operation
      // handler; it only runs if the caller supplied one.
      if (ret != null && handlerCaller != null && ret instanceof Runnable) {
        handlerCaller.addOpRunnable((Runnable) ret);
      }
      op.setLocalLamport(this.opId.getLamport());

      return true;
    }

    String getInternalState() {
      return this.opId.toString() + "\n";
    }

    abstract Object getAsNativeObjectWithNoLock();
    abstract String getSummary();
    abstract void setTypeClasses(FullDataTypeSpec spec);
    abstract Object getPrintJson();
    abstract Runnable getSnapshotOperationHandlerRunnable(Object o);
    void garbageCollect(short allowedEpoch) {
    }

    /**********************************/
    /* implement methods of KaleidoDataType Interface. */
    /**********************************/

    @Override
    public String getKey() {
      return this.key;
    }

    @Override
    public DataType getType() {
      return this.type.type;
    }

    @Override
    public DataTypeState getState() {
      return this.state.getDataState();
    }

    @Override
    public Code getStateCode() {
      return this.resultCode;
    }

    @Override
    public <T extends KaleidoDataType> Replayer<T> getReplayer() {
      Replayer<T> replayer = null;
      if (this.broker != null) {
        replayer = this.broker.getReplayer(this, null);
      }
      return replayer;
    }

    Dtuid getDtuid() {
      return this.dtuid;
    }

    void setDtuid(Dtuid dtuid) {
      this.dtuid = dtuid;

      this.log.setHeader(new LogHeader(null, this.getClientNum(), dtuid.toString()).get());
    }

    FullDataType getFullType() {
      return this.type;
    }

    FullDataTypeSpec getFullTypeSpec() {
      return this.typeSpec;
    }

    void setFullTypeSpec(FullDataTypeSpec typeSpec) {
      this.typeSpec = typeSpec;
      setTypeClasses(typeSpec);
    }

    @Override
    public DataTypeSpec getTypeSpec() {
      return this.typeSpec;
    }

    int getClientNum() {
      return this.opId.getClientNum();
    }

    /**
     * Integer.MIN_VALUE marks a client number that has not been assigned yet.
     */
    boolean hasValidClientNum() {
      return this.opId.getClientNum() != Integer.MIN_VALUE;
    }

    CheckPoint getCheckPoint() {
      return this.checkPoint;
    }

    void setCheckPoint(CheckPoint cp) {
      this.checkPoint = cp;
      this.log.info("sets checkPoint {}", this.checkPoint);
    }

    /**
     * Logs and persists through the broker only when one is set; with no broker the change stays
     * in memory.
     */
    void updateFullState(FullDataState state) throws KaleidoStorageException {
      if (this.broker != null) {
        this.log.info("changes state {} -> {}", this.state, state);
      }

      this.state = state;

      if (this.broker != null) {
        this.broker.updateState(this);
      }
    }

    FullDataState getFullState() {
      return this.state;
    }

    /**
     * Changes the state in memory only, without telling the broker, unlike updateFullState.
     */
    void setFullState(FullDataState state) {
      this.state = state;
    }

    @Override
    public void changeOwnerForMasterUser(KaleidoUser kuser) {
      if (kuser == null) {
        return;
      }

      Dtuid uid = kuser.getUid();
      if (uid == null) {
        return;
      }
      // Property with only the owner set; other fields are null so the PropertyOperation changes
      // only the owner.
      DataProperty prop = new DataProperty(Dtuid.fromString(uid.toString()), null, null, null, null);
      this.execute(new PropertyOperation(prop));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <H extends OperationHandler> H getRemoteOperationHandler() {
      return (H) this.opHandler;
    }

    @Override
    public DataHandler<? extends KaleidoDataType> getDataHandler() {
      return this.dataHandler;
    }

    @Override
    public void setDataHandler(DataHandler<? extends KaleidoDataType> handler) {
      this.dataHandler = handler;
    }

    void setDataBroker(DataBroker broker) {
      this.broker = broker;
    }

    OperationId getOpId() {
      return this.opId;
    }

    void setOpId(OperationId opId) {
      this.opId = opId;
    }

    Timestamp getTimestamp() {
      return new Timestamp(this.opId);
    }

    int getSeq() {
      return this.opId.getSeq();
    }

    void setSeq(int seq) {
      this.opId.setSeq(seq);
    }

    short getEpoch() {
      return this.opId.getEpoch();
    }

    void setEpoch(short epoch) {
      this.opId.setEpoch(epoch);
    }

    DataProperty getProperty() {
      return this.prop;
    }

    void setProperty(byte[] value) {
      this.prop = DataProperty.fromBytes(value, false);
    }

    /**
     * Never moves the epoch backwards. Garbage collection is given the epoch that is
     * Config.getAllowedEpoch() older; it is skipped when that value would fall below
     * Short.MIN_VALUE, which would wrap on the short cast. If the allowed span were 5 and the new
     * epoch Short.MIN_VALUE + 3, the result is Short.MIN_VALUE - 2 and no collection runs.
     */
    void setEpochWithGC(short epoch) {
      if (this.getEpoch() >= epoch) {
        return;
      }

      this.opId.setEpoch(epoch);

      int allowedEpoch = epoch - Config.getAllowedEpoch().intValue();
      if (allowedEpoch >= Short.MIN_VALUE) {
        this.garbageCollect((short) allowedEpoch);
      }
    }

    long getLamport() {
      return this.opId.getLamport();
    }

    void setLamport(long lamport) {
      this.opId.setLamport(lamport);
    }

    boolean isAttached() {
      return this.state == FullDataState.ATTACHED;
    }

    boolean isDeleted() {
      return this.state == FullDataState.MEMORY_ONLY;
    }

    /*****************************************/
    /* Function for Data Handler/Operations. */
    /*****************************************/
    void invokeDataHandlerForStorageException(KaleidoStorageException exception) {
      this.log.error(
          "Disk Error is handled. DataTypeKey:{} {}",
          this.key,
          exception.getStackTrace());

      try {
        updateFullState(FullDataState.MEMORY_ONLY);
      } catch (KaleidoStorageException e) {
        this.log.error(
            "DataType can not be changed to MEMORY_ONLY because of Disk Error. DataTypeKey:{} {}",
            this.key,
            e.getStackTrace());
      } finally {
        resultCode = Code.ERR_DISK_EXCEPTION;

        HandlerCaller caller = new HandlerCaller(dataHandler);
        caller.add(
            OnState.create(this, Code.ERR_DISK_EXCEPTION, this.key, this.getClass()));
        caller.run();
      }
    }

    boolean create() {
      return NO_OP != this.execute(new CreateOperation(this));
    }

    void attach() {
      this.attach(FullDataState.ATTACHING);
    }

    void attach(FullDataState newState) {
      this.log.info("attaches");
      this.setFullState(newState);
    }

    /**
     * The broker is released before doUnload and the buffer cleared, so no further store or
     * delivery can happen; the final state change is then kept in memory only because the broker
     * is already null.
     */
    public void unload() throws KaleidoStorageException {
      try {
        writeLock.lock();

        if (this.broker != null) {
          this.broker.unload(this);
        }
        this.broker = null;
        this.doUnload();
        this.localOpBuffer.clear();

        this.updateFullState(FullDataState.UNLOADED);
      } finally {
        writeLock.unlock();
      }
    }

    /**
     * Only ATTACHED data can detach. The DETACHING state is persisted and a sync is requested, and
     * the detach completes when a pack with the detach bit arrives.
     */
    @Override
    public boolean detach() {
      try {
        writeLock.lock();

        if (this.state != FullDataState.ATTACHED) {
          return false;
        }

        try {
          this.updateFullState(FullDataState.DETACHING);
        } catch (KaleidoStorageException e) {
          invokeDataHandlerForStorageException(e);
        }

        if (this.broker != null) {
          this.broker.sync(this);
        }
      } finally {
        writeLock.unlock();
      }
      return true;
    }

    void reserveSync() {
      if (this.broker != null) {
        this.broker.sync(this);
      }
    }

    @Override
    public boolean delete() {
      return NO_OP != this.execute(new DeleteOperation());
    }

    /*****************************************/
    /* Functions for OpQ, Snapshot and Sync. */
    /*****************************************/
    JsonObject toDumpData() {
      JsonObject jo = new JsonObject();

      jo.addProperty("opId", this.opId.toString());
      jo.addProperty("prop", this.prop.toString());
      jo.addProperty("type", this.type.toString());
      jo.addProperty("state", this.state.toString());

      List<Operation> list = this.localOpBuffer.asList();
      int sizeOfBuffer = list.size();
      if (sizeOfBuffer > 0) {
        jo.addProperty("localOpBuffer-start", list.get(0).toString());
        jo.addProperty("localOpBuffer-end", list.get(sizeOfBuffer - 1).toString());
      }
      jo.addProperty("localOpBuffer-size", sizeOfBuffer);

      jo.addProperty("checkPoint", this.checkPoint.toString());
      if (this.resultCode != null) {
        jo.addProperty("resultCode", this.resultCode.toString());
      }
      jo.addProperty("typeSpec", this.typeSpec.toString());

      return jo;
    }

    /**
     * Allowed only after a key-conflict result and only when the broker renames the key. The data
     * then goes back to LOCALLY_STORED and the result code is cleared so createOpQueuePack builds
     * packs again.
     */
    @Override
    public boolean changeConflictKey(String newKey) {
      if (resultCode != Code.ERR_CREATE_KEY_CONFLICT || this.broker == null || !(this.broker.changeDataKey(this.key, newKey))) {
        return false;
      }
      this.key = newKey;
      try {
        updateFullState(FullDataState.LOCALLY_STORED);
      } catch (KaleidoStorageException e) {
        invokeDataHandlerForStorageException(e);
      }
      resultCode = null;
      return true;
    }

    /**
     * Builds the push for the server from local operations after checkPoint cseq. With cseq 7 and
     * three pending operations, fromSeq is 8, toSeq is 10 and the checkpoint sent is (current
     * sseq, 10). Returns null when the state cannot sync, a key conflict is pending, storage fails
     * or the pack cannot be built.
     */
    OpQueuePack createOpQueuePack() {
      if (!this.state.isSyncable() || this.resultCode == Code.ERR_CREATE_KEY_CONFLICT) {
        return null;
      }

      OpQueuePack opQPack = null;

      try {
        this.readLock.lock();
        int localSeq = this.checkPoint.getCseq();

        int fromSeq = localSeq + 1;
        OpQueue pushQueue = null;

        try {
          pushQueue = this.getLocalOpQueue(fromSeq);
        } catch (KaleidoStorageException e) {
          invokeDataHandlerForStorageException(e);
          return null;
        }

        int toSeq = localSeq + pushQueue.size();
        CheckPoint cp = new CheckPoint(checkPoint.getSseq(), toSeq);

        try {
          opQPack = new OpQueuePack(
              this.dtuid, this.key, this.type.code, this.opId.getEpoch(), pushQueue, cp, getMetaState(),
              this.typeSpec);
        } catch (KaleidoRuntimeException e) {
          log.error("[{}] {}", this.dtuid, e.getLocalizedMessage());
          return null;
        }
      } finally {
        this.loggingOut();
        this.readLock.unlock();
      }
      return opQPack;
    }

    /**
     * Serves from the in-memory buffer when it can provide operations from fromSeq; otherwise
     * reads them from storage through the broker, and with no broker returns an empty queue.
     */
    private OpQueue getLocalOpQueue(int fromSeq) throws KaleidoStorageException {
      boolean fromLocalBuffer = true;
      OpQueue localQueue = this.localOpBuffer.getNewOpQueueFromSeq(fromSeq);

      if (localQueue == null) {
        if (this.broker == null) {
          return new OpQueue();
        } else {
          localQueue = this.broker.getOpQueueFromSeq(this, fromSeq);
          fromLocalBuffer = false;
        }
      }

      validatePushQ(localQueue, fromSeq, fromLocalBuffer);

      return localQueue;
    }

    /**
     * Only logs when the first operation starts after fromSeq, a gap the server would see; the
     * queue is still returned. Sequences are logged as offsets from Integer.MIN_VALUE, so seq
     * MIN_VALUE + 5 appears as 5.
     */
    private void validatePushQ(OpQueue pushQ, int fromSeq, boolean fromLocalBuffer) throws KaleidoStorageException {
      Operation op = pushQ.peek();
      if (op != null && op.getSeq() > fromSeq) {
        String stored = "";
        if (broker != null) {
          stored = broker.getAllSeqOfLocalOperations(this);
        }
        log.error("made corrupt opqp that is from seq {} but the first one is {} from buffer: {}, stored:{}",
            fromSeq - Integer.MIN_VALUE, op.toShortString(), fromLocalBuffer, stored);
      }
    }

    /*
     * Accepts an assigned client id and, when this data type has no valid client num yet,
     * updates its client id and owner with it.
     */
    boolean validateClientId(ClientId cid) {
      if (cid == null || !cid.isAssigned()) {
        return false;
      }

      if (!hasValidClientNum()) {
        this.log.info("Update clientId for {} which has invalid clientId.", this.key);
        updateClientId(cid);
        updateDatatypeOwner(cid);
      }
      return true;
    }

    void updateDatatypeOwner(ClientId cid) {
      try {
        this.broker.updateDatatypeOwner(cid, this.dtuid);
      } catch (KaleidoStorageException e) {
        invokeDataHandlerForStorageException(e);
      }
    }

    void resetToSnapshot(OpQueuePack opqPack) throws KaleidoStorageException {
      new OpQueuePackApplier(opqPack).resetToSnapshot(opqPack.hasErrorBit() && opqPack.hasSnapshotBit());
    }

    void applyOpQueuePack(OpQueuePack opqPack) throws KaleidoStorageException {
      new OpQueuePackApplier(opqPack).apply();
    }

    void applyOpQueuePackWhenPrefetched(OpQueuePack opqPack) throws KaleidoStorageException {
      new OpQueuePackApplier(opqPack).applyWhenPrefetched();
    }

    /**
     * Takes the received dtuid and keeps the client number, then restarts lamport at 0 and seq at
     * Integer.MIN_VALUE and empties the buffer, discarding local history.
     */
    private void resetDatatype(Dtuid uid, int clientNum) {
      this.setDtuid(uid);

      this.opId.setClientNum(clientNum);
      this.opId.setLamport(0L);
      this.opId.setSeq(Integer.MIN_VALUE);
      this.localOpBuffer.clear();
    }

    /**
     * Gson view of the data; states other than those listed leave state null, which Gson's default
     * settings leave out of the output.
     */
    static class DatatypeJson {
      String key;
      byte[] typeSepc;
      String type;
      String state;
      Object snapshot;

      DatatypeJson(KaleidoDataTypeImpl data) {
        this.key = data.getKey();
        this.typeSepc = data.encodeTypeSpec();
        // Readable type string: the type name followed by the spec decoded again from the encoded
        // bytes.
        this.type =
            data.getType().name() + FullDataTypeSpec.fromBytes(typeSepc).toString();

        switch (data.getState()) {
          case ATTACHING:
          case LOCALLY_STORED:
            this.state = data.getState().name();
            break;
          case ATTACHED:
            this.state = "NORMAL";
            break;
          case MEMORY_ONLY:
            this.state = "DELETED";
            break;
          default:
            break;
        }

        this.snapshot = data.getAsNativeObject();
      }
    }

    String getAsJson() {
      return new GsonBuilder().create().toJson(new DatatypeJson(this));
    }

    /**
     * Out-of-range sizes are logged and ignored; valid ones go out as a custom property operation
     * so other replicas see them.
     */
    @Override
    public void setMaxPullSize(int size) {
      if (size < Config.Kaleido.getMinPullOperationSize() || size > Config.Kaleido.getMaxPullOperationSize()) {
        log.error("Available size of operation pulling from server should be between {} and {}",
            Config.Kaleido.getMinPullOperationSize(), Config.Kaleido.getMaxPullOperationSize());
        return;
      }
      this.execute(PropertyOperation.createForCustom("MaxPullSize", "" + size));
    }

    @Override
    public KaleidoAcl getKaleidoAcl() {
      return KaleidoAcl.toKaleidoAcl(this.prop);
    }

    @Override
    public PublicPermission getPublicPermission() {
      if (this.prop.getPublicAce() != null) {
        return PublicPermission.fromCode(this.prop.getPublicAce().getCode());
      }
      return null;
    }

    @Override
    public void setPublicPermission(PublicPermission permission) {
      DataProperty prop = new DataProperty(null, new Ace(permission), null, null, null);
      this.execute(new PropertyOperation(prop));
    }

    @Override
    public void addPermittedUserPermission(KaleidoUser user, Permission permission) {
      Map<Dtuid, Ace> aces = new HashMap<>();
      aces.put(user.getUid(), new Ace(FullPermission.fromPermission(permission)));
      DataProperty prop = new DataProperty(null, null, aces, null, null);
      this.execute(new PropertyOperation(prop));
    }

    @Override
    public void removePermittedUserPermission(KaleidoUser user) {
      Map<Dtuid, Ace> aces = new HashMap<>();
      aces.put(user.getUid(), new Ace(FullPermission.NONE));
      DataProperty prop = new DataProperty(null, null, aces, null, null);
      this.execute(new PropertyOperation(prop));
    }

    @Override
    public int hashCode() {
      return this.key.hashCode() + this.dtuid.hashCode() * 31 + this.type.hashCode() * 31;
    }

    void callDataHandlerForStateChanged(OnState<? extends KaleidoDataType> onState) {
      HandlerCaller caller = new HandlerCaller(dataHandler, null);
      caller.add(onState);
      caller.run();
    }

    /**
     * Applies one server pack. Each public entry point creates its own HandlerCaller, steps share
     * replayedOps and resetHistoryInStorage, and callbacks are queued and run only at the end of
     * apply.
     */
    private class OpQueuePackApplier {
      OpQueuePack opqp;
      HandlerCaller<? extends KaleidoDataType> handlerCaller;
      List<Operation> replayedOps;
      boolean resetHistoryInStorage;

      OpQueuePackApplier(OpQueuePack opqPack) {
        this.opqp = opqPack;
        this.handlerCaller = null;
        this.resetHistoryInStorage = false;
        this.replayedOps = new LinkedList<Operation>();
      }

      /**
       * Prefetch path: no handlers are called and no operation is replayed. The checkpoint is
       * moved forward and the pack is stored wrapped in one OpQueuePackOperation together with the
       * state and checkpoint from before the call.
       */
      void applyWhenPrefetched() throws KaleidoStorageException {
        this.handlerCaller = new HandlerCaller(null);

        KaleidoDataTypeImpl.this.log.info(
            "{} applies OpQueuePack when prefetched with CP:{} state:{}",
            KaleidoDataTypeImpl.this.key, KaleidoDataTypeImpl.this.checkPoint,
            KaleidoDataTypeImpl.this.state);

        FullDataState prevState = KaleidoDataTypeImpl.this.state;
        CheckPoint prevCp = KaleidoDataTypeImpl.this.checkPoint.clone();

        updateStateZeroth();
        excludeDuplicatedOperations();
        forwardCheckPoint();
        storeOpQueuePackWithOpQueuePackOperation(prevState, prevCp);

        updateStateFirst();
      }

      /**
       * Order matters: updateStateZeroth adopts cseq before excludeDuplicatedOperations compares
       * checkpoints, and duplicates are counted before forwardCheckPoint moves the checkpoint.
       * Buffer trimming follows storage, and callbacks run last after every state change.
       */
      void apply() throws KaleidoStorageException {
        this.handlerCaller =
            new HandlerCaller(KaleidoDataTypeImpl.this.dataHandler, KaleidoDataTypeImpl.this.opHandler);

        updateStateZeroth();

        if (opqp.hasSnapshotBit()) {
          doResetToSnapshot(true, false);
        }
        excludeDuplicatedOperations();
        forwardCheckPoint();

        updateStateFirst();

        handleOperations();

        storeOpQueuePack();

        removeServerReceivedOperationsFromLocalBuffer();
        updateStateLast();
        this.handlerCaller.run();
      }

      private void storeOpQueuePack() throws KaleidoStorageException {
        if (KaleidoDataTypeImpl.this.broker != null) {
          KaleidoDataTypeImpl.this.broker.storeOpQueuePack(
              KaleidoDataTypeImpl.this, this.opqp, this.resetHistoryInStorage);
        }
      }

      /**
       * Snapshot reset without replaying local operations or calling the data handler; fromError
       * forces the reset even when the local sseq is already at the snapshot's.
       */
      void resetToSnapshot(boolean fromError) throws KaleidoStorageException {
        this.handlerCaller = new HandlerCaller(null);
        doResetToSnapshot(false, fromError);
      }

      /**
       * The previous native value is captured only when an operation handler exists, so its
       * snapshot callback can compare old and new. Checkpoint sseq, seq and epoch are then taken
       * from the snapshot.
       */
      private void applySnapshot(SnapshotOperation snapshotOp) throws KaleidoStorageException {
        Object prevSnapshot = null;

        if (this.handlerCaller.hasOpHandler()) {
          prevSnapshot = getAsNativeObjectWithNoLock();
        }

        replayWithNoLock(snapshotOp);
        this.replayedOps.add(snapshotOp);

        this.handlerCaller.addSnapshotOp(prevSnapshot);

        KaleidoDataTypeImpl.this.checkPoint.setSseq(snapshotOp.getSseq());
        KaleidoDataTypeImpl.this.opId.setSeq(snapshotOp.getSeq());
        setEpochWithGC(opqp.getEpoch());

        KaleidoDataTypeImpl.this.log.info("applied {}, then opId: {}", snapshotOp, KaleidoDataTypeImpl.this.opId);
      }

      /**
       * Local operations after the snapshot seq are read and replayed on top, unless history was
       * reset. Each is replayed with seq and lamport set one below its own, so replayWithNoLock
       * accepts it and the operation keeps its original seq. Replay stops at the first operation
       * older than the allowed epoch window.
       */
      private void replayLocalOpsAfterResetToSnapshot(boolean shouldReplay) throws KaleidoStorageException {
        OpQueue localOps = new OpQueue();

        if (shouldReplay && !this.resetHistoryInStorage) {
          int fromSeq = KaleidoDataTypeImpl.this.opId.getSeq() + 1;
          localOps = KaleidoDataTypeImpl.this.getLocalOpQueue(fromSeq);
        }

        OpQueue appliedOps = new OpQueue();

        KaleidoDataTypeImpl.this.localOpBuffer.clear();
        if (localOps.size() > 0) {
          for (Operation localOp : localOps) {
            if (localOp.getEpoch() >= Config.getAllowedEpoch(this.opqp.getEpoch())) {
              KaleidoDataTypeImpl.this.opId.setLamport(localOp.getLamport() - 1);
              KaleidoDataTypeImpl.this.opId.setSeq(localOp.getSeq() - 1);

              if (replayWithNoLock(localOp, this.handlerCaller) == true) {
                KaleidoDataTypeImpl.this.localOpBuffer.append(localOp);

                this.replayedOps.add(localOp);
                appliedOps.append(localOp);
              }
            } else {
              KaleidoDataTypeImpl.this.log.info("rejects from {} with opId:{}", localOp, KaleidoDataTypeImpl.this.opId);
              break;
            }
          }
        }
        KaleidoDataTypeImpl.this.log.info("replays {} local operations after applying snapshot", appliedOps.size());

        // Storage is told which local operations survived on top of the snapshot.
        if (KaleidoDataTypeImpl.this.broker != null) {
          KaleidoDataTypeImpl.this.broker.resetToSnapshot(KaleidoDataTypeImpl.this, appliedOps);
        }
      }

      private void doResetToSnapshot(boolean shouldReplay, boolean fromError) throws KaleidoStorageException {
        // The first operation of a pack with the snapshot bit is taken as the SnapshotOperation
        // and removed from the queue.
        SnapshotOperation snapshotOp = (SnapshotOperation) this.opqp.getOpQueue().poll();

        if (KaleidoDataTypeImpl.this.checkPoint.getSseq() >= snapshotOp.getSseq() && !fromError) {
          return;
        }

        KaleidoDataTypeImpl.this.log.info(
            "resetToSnapshot CP before {} to ({}, {})",
            KaleidoDataTypeImpl.this.checkPoint, this.opqp.getCheckPoint().getSseq(), snapshotOp.getSeq() - Integer.MIN_VALUE);

        applySnapshot(snapshotOp);
        replayLocalOpsAfterResetToSnapshot(shouldReplay);
        this.resetHistoryInStorage = false;
      }

      /**
       * ATTACHING_OR_CREATING falls through into ATTACHING on purpose; with the attach bit set the
       * local identity and buffer are replaced first and storage history is marked for reset, then
       * in both states cseq is taken from the pack.
       */
      private void updateStateZeroth() {
        switch (KaleidoDataTypeImpl.this.state) {
          case ATTACHING_OR_CREATING:
            if (opqp.hasAttachBit()) {
              // resets identifiers and the local buffer to the received data type.
              KaleidoDataTypeImpl.this.resetDatatype(this.opqp.getDtuid(), KaleidoDataTypeImpl.this.opId.getClientNum());
              this.resetHistoryInStorage = true;
            }
          case ATTACHING:
            int cseq = opqp.getCheckPoint().getCseq();
            if (cseq != KaleidoDataTypeImpl.this.checkPoint.getCseq()) {
              KaleidoDataTypeImpl.this.checkPoint.setCseq(cseq);
            }
            break;
          default:
            break;
        }
      }

      /**
       * Counts the remote operations expected in the pack: the server sequence advance minus how
       * many of our own operations the server took. Local (sseq 10, cseq 4) and received (15, 6)
       * give 5 - 2 = 3.
       */
      private int calculateCountOfExpectedOperations(CheckPoint recvCp) {
        KaleidoDataTypeImpl.this.readLock.lock();

        int sseqDiff = 0;
        int recvCseq = 0;
        int localCseq = 0;

        try {
          sseqDiff = (int) (recvCp.getSseq() - KaleidoDataTypeImpl.this.checkPoint.getSseq());
          recvCseq = recvCp.getCseq();
          localCseq = KaleidoDataTypeImpl.this.checkPoint.getCseq();
        } finally {
          KaleidoDataTypeImpl.this.readLock.unlock();
        }

        return sseqDiff - (recvCseq - localCseq);
      }

      /**
       * With the expected count 3 and a queue of 5, mustSkipCount is 2 and that number is passed
       * to exclude.
       */
      private void excludeDuplicatedOperations() {
        CheckPoint recvCp = this.opqp.getCheckPoint();

        int expectedOpNum = calculateCountOfExpectedOperations(recvCp);

        int mustSkipCount = opqp.getOpQueue().size() - expectedOpNum;

        this.opqp.exclude(mustSkipCount);

        KaleidoDataTypeImpl.this.log.info("skips {} operations in OpQueuePack", mustSkipCount);
      }

      /**
       * Each part of the checkpoint moves forward separately and never backwards, so an older pack
       * cannot rewind it.
       */
      private void forwardCheckPoint() {
        CheckPoint recvCp = this.opqp.getCheckPoint();
        CheckPoint oldCp = KaleidoDataTypeImpl.this.checkPoint.clone();

        if (KaleidoDataTypeImpl.this.checkPoint.sseq < recvCp.sseq) {
          KaleidoDataTypeImpl.this.checkPoint.sseq = recvCp.sseq;
        }

        if (KaleidoDataTypeImpl.this.checkPoint.cseq < recvCp.cseq) {
          KaleidoDataTypeImpl.this.checkPoint.cseq = recvCp.cseq;
        }

        KaleidoDataTypeImpl.this.log.info("forwards CP {} -> {}", oldCp, KaleidoDataTypeImpl.this.checkPoint);
      }

      private void removeServerReceivedOperationsFromLocalBuffer() {
        int recvCseq = opqp.getCheckPoint().getCseq();
        KaleidoDataTypeImpl.this.localOpBuffer.removeBy(recvCseq);
      }

      /**
       * Skips replay entirely while DELETING. Any DeleteOperation in the pack queues OK_DELETE
       * even when its replay returned false. replayedOps may already hold the snapshot and local
       * operations replayed earlier, and the replayer covers them too.
       */
      private void handleOperations() throws KaleidoStorageException {
        if (FullDataState.DELETING == KaleidoDataTypeImpl.this.state) {
          return;
        }

        boolean deleted = false;

        for (Operation op : opqp.getOperations()) {
          if (replayWithNoLock(op, this.handlerCaller)) {
            this.replayedOps.add(op);
          }
          if (op instanceof DeleteOperation) {
            deleted = true;
          }
        }

        KaleidoDataTypeImpl.this.log.info("replays {} remote operations", this.replayedOps.size());

        if (this.handlerCaller.hasDataHandler()
            && KaleidoDataTypeImpl.this.broker != null
            && this.replayedOps.size() > 0) {
          Replayer<? extends KaleidoDataType> replayer =
              KaleidoDataTypeImpl.this.broker.getReplayer(KaleidoDataTypeImpl.this, this.replayedOps);

          if (replayer != null) {
            this.handlerCaller.add(replayer);
          }
        }

        if (deleted) {
          this.handlerCaller.add(
              OnState.create(KaleidoDataTypeImpl.this, Code.OK_DELETE, KaleidoDataTypeImpl.this.getClass()));
        }
      }

      /**
       * LOCAL_DELETING becomes DELETING in memory only, without persisting through the broker. For
       * ATTACHED or DETACHING, a detach bit clears the unsent buffer.
       */
      private void updateStateFirst() throws KaleidoStorageException {
        switch (KaleidoDataTypeImpl.this.state) {
          case ATTACHING_OR_CREATING:
          case ATTACHING:
          case LOCALLY_STORED:
            KaleidoDataTypeImpl.this.updateFullState(FullDataState.ATTACHED);
            this.handlerCaller.add(
                OnState.create(KaleidoDataTypeImpl.this, Code.OK_ATTACH, KaleidoDataTypeImpl.this.getClass()));
            break;
          case LOCAL_DELETING:
            KaleidoDataTypeImpl.this.state = FullDataState.DELETING;
            break;
          case ATTACHED:
          case DETACHING:
            if (opqp.hasDetachBit()) {
              KaleidoDataTypeImpl.this.localOpBuffer.clear();
            }
          default:
            break;
        }
      }

      /**
       * The stored pack is a new pack whose queue holds only the wrapper operation; the wrapper's
       * local lamport is the negated current lamport.
       */
      private void storeOpQueuePackWithOpQueuePackOperation(FullDataState preState, CheckPoint preCp)
          throws KaleidoStorageException {
        OpQueuePack opQueuePack = new OpQueuePack(this.opqp);
        OpQueue opQueue = new OpQueue();

        OpQueuePackOperation opqpOp = new OpQueuePackOperation(preState, this.opqp, preCp);

        KaleidoDataTypeImpl.this.opId.syncLamport(0);
        opqpOp.setLocalLamport(-KaleidoDataTypeImpl.this.opId.getLamport());

        opQueue.append(opqpOp);
        opQueuePack.setOpQueue(opQueue);

        KaleidoDataTypeImpl.this.log.info("make OpQueuePackOperation:{}", opqpOp);

        if (KaleidoDataTypeImpl.this.broker != null) {
          KaleidoDataTypeImpl.this.broker.storeOpQueuePack(
              KaleidoDataTypeImpl.this, opQueuePack, this.resetHistoryInStorage);
        }
      }

      /**
       * Delete wins over detach; both leave the data MEMORY_ONLY. When only the epoch advances,
       * updateFullState is called with the unchanged state so the broker persists the new epoch.
       * Epochs are logged as offsets from Short.MIN_VALUE.
       */
      private void updateStateLast() throws KaleidoStorageException {
        if (opqp.hasDeleteBit()) {
          KaleidoDataTypeImpl.this.updateFullState(FullDataState.MEMORY_ONLY);
          this.handlerCaller.add(
              OnState.create(KaleidoDataTypeImpl.this, Code.OK_DELETE, KaleidoDataTypeImpl.this.getClass()));
        } else if (opqp.hasDetachBit()) {
          KaleidoDataTypeImpl.this.updateFullState(FullDataState.MEMORY_ONLY);
          this.handlerCaller.add(
              OnState.create(KaleidoDataTypeImpl.this, Code.OK_DETACH, KaleidoDataTypeImpl.this.getClass()));
        } else if (opqp.getEpoch() > KaleidoDataTypeImpl.this.getEpoch()) {
          KaleidoDataTypeImpl.this.log.info(
              "updates epoch {} -> {}",
              KaleidoDataTypeImpl.this.getEpoch() - Short.MIN_VALUE, opqp.getEpoch() - Short.MIN_VALUE);

          setEpochWithGC(opqp.getEpoch());
          KaleidoDataTypeImpl.this.updateFullState(KaleidoDataTypeImpl.this.state);
        }
      }

    }

    /*******************************/
    /* Class for Data Handler. */
    /*******************************/
    class HandlerCaller<W extends KaleidoDataType> {
      private DataHandler<W> dataHandler;
      private OperationHandler opHandler;
      private List<Runnable> dataRunnables;
      private List<Runnable> opRunnables;

      HandlerCaller(DataHandler<W> handler) {
        this(handler, null);
      }

      HandlerCaller(DataHandler<W> handler, OperationHandler opHandler) {
        this.dataHandler = handler;
        this.opHandler = opHandler;
        dataRunnables = new ArrayList<Runnable>();
        opRunnables = new ArrayList<Runnable>();
      }

      boolean hasDataHandler() {
        return this.dataHandler != null;
      }

      boolean hasOpHandler() {
        return this.opHandler != null;
      }

      /**
       * Nothing is submitted when no callback was queued.
       */
      void run() {
        if (dataRunnables.size() + opRunnables.size() == 0) {
          return;
        }

        FixedExecutorService.execute(new Runnable() {
          public void run() {
            for (Runnable run : dataRunnables) {
              run.run();
            }

            for (Runnable run : opRunnables) {
              run.run();
            }
          }
        });
      }

      /**
       * Dropped when no data handler is set. When run, the data's resultCode is set to the
       * reported code before the handler sees it, so getStateCode matches the callback.
       */
      void add(final OnState<? extends KaleidoDataType> result) {
        if (dataHandler == null) {
          return;
        }

        dataRunnables.add(new Runnable() {
          public void run() {
            if (dataHandler != null) {
              ((KaleidoDataTypeImpl) result.getData()).resultCode = result.getCode();
              dataHandler.onStateChanged((OnState) result);
            }
          }
        });
      }

      void add(final Replayer<? extends KaleidoDataType> replayer) {
        if (dataHandler == null) {
          return;
        }

        dataRunnables.add(new Runnable() {
          public void run() {
            if (dataHandler != null) {
              OnRemote<W> onRemote = (OnRemote<W>) OnRemote.create(replayer, KaleidoDataTypeImpl.this,
                  KaleidoDataTypeImpl.this.getClass());
              dataHandler.onRemoteOperations(onRemote);
            }
          }
        });
      }

      /**
       * Kept only when an operation handler exists; null runnables are ignored.
       */
      void addOpRunnable(Runnable run) {
        if (opHandler == null) {
          return;
        }
        if (run != null) {
          opRunnables.add(run);
        }
      }

      /**
       * The snapshot callback is built only when an operation handler exists, and ignored if the
       * data type returns null.
       */
      void addSnapshotOp(Object prevObj) {
        if (opHandler == null) {
          return;
        }

        Runnable run = getSnapshotOperationHandlerRunnable(prevObj);

        if (run != null) {
          opRunnables.add(run);
        }
      }
    }

    /*****************************/
    /* Functions for thread sync */
    /*****************************/
    void writeLock() {
      writeLock.lock();
    }

    void writeUnlock() {
      writeLock.unlock();
    }
  }
}
