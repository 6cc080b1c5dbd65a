/*
 * Defines the operations that carry create, delete, snapshot, property, error and op-queue-pack
 * changes for a KaleidoDataTypeImpl, plus their abstract base Operation. Operation.toBytes writes
 * the type code, data state code, id bytes and then the subclass payload from getSnapshot.
 * Operation.decode reads that layout back, builds the subclass from its type code through its
 * no-argument constructor, and restores id, state and payload in that order. A datatype is changed
 * through executeLocal or executeRemote, which return true, null or KaleidoDataTypeImpl.NO_OP
 * depending on the subclass. Each operation's OperationId holds epoch, lamport, client number and
 * sequence, and setOpId derives the Timestamp ts from it.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built-in meta operations and their common base class {@link Operation}.
 * <p>Subtype of Operation should implement abstract methods in Operation.
 */
class PrivOperations {
    /**
     * Shared by every nested class; in the code shown only Operation.decode logs through it.
     */
    static Logger logger = LoggerFactory.getLogger(PrivOperations.class);

    /**
     * Carries a data state, an OpQueuePack and a CheckPoint.
     */
    public final static class OpQueuePackOperation extends Operation {
        FullDataState state;
        PrivOpQueuePack.OpQueuePack opqp;
        PrivCheckPoint.CheckPoint cp;

        public OpQueuePackOperation(FullDataState state, PrivOpQueuePack.OpQueuePack opQueuePack, PrivCheckPoint.CheckPoint checkPoint) {
            super(PrivOperationType.OperationType.OPQUEUEPACK);
            this.state = state;
            this.opqp = opQueuePack;
            // Keeps the clone() result rather than the caller's CheckPoint reference.
            this.cp = checkPoint.clone();
        }

        /**
         * Operation.decode calls this no-argument form reflectively; the fields stay null until
         * setSnapshot runs.
         */
        public OpQueuePackOperation() {
            super(PrivOperationType.OperationType.OPQUEUEPACK);
        }

        @Override
        byte[] getSnapshot() {
            // Wire order is state code, op queue pack bytes, then checkpoint bytes, and
            // setSnapshot reads them in that same order.
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
            serializer.write(state.getCode());
            serializer.write(opqp.toBytes());
            serializer.write(cp.toBytes());
            return serializer.finish();
        }

        @Override
        void setSnapshot(byte[] data) {
            PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(data);
            // The state travels as a single byte, so FullDataState.fromCode must map back exactly
            // what getCode wrote.
            this.state = FullDataState.fromCode(deserializer.readByte());
            this.opqp = PrivOpQueuePack.OpQueuePack.fromBytes(deserializer.readByteArray());
            this.cp = PrivCheckPoint.CheckPoint.fromBytes(deserializer.readByteArray());
        }

        PrivCheckPoint.CheckPoint getCheckPoint() {
            return cp;
        }

        PrivOpQueuePack.OpQueuePack getOpQueuePack() {
            return opqp;
        }

        FullDataState getFullDataState() {
            return state;
        }

        @Override
        String toStringOfParams() {
            return "state:" + state + " CP:" + cp + " OpQueuePack:" + opqp.toString();
        }

        /**
         * Changes nothing on impl: the remote path reports true, while executeLocal returns null.
         */
        @Override
        Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl impl) {
            return true;
        }

        @Override
        Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl impl) {
            return null;
        }
    }

    /**
     * Carries a full snapshot, the property and the sseq of a DataType.
     */
    public final static class SnapshotOperation extends Operation {
        private byte[] snapshot;
        private byte[] prop;
        private long sseq;

        /**
         * Takes the snapshot with sseq 0.
         */
        public SnapshotOperation(PrivKaleidoData.KaleidoDataTypeImpl datatype) {
            this(datatype, 0);
        }

        /**
         * Builds from a property alone: the snapshot is a one-byte array, so getSnapshotSize gives
         * prop.length + 1, and lamport, epoch and local lamport keep the values the Operation
         * constructor gave them.
         */
        public SnapshotOperation(PrivDataProperty.DataProperty property, long sseq) {
            super(PrivOperationType.OperationType.SNAPSHOT);
            this.snapshot = new byte[1];
            this.prop = property.toBytes(false);
            this.sseq = sseq;
        }

        /**
         * Captures the datatype's current snapshot and property bytes, stores sseq both as payload
         * and as localLamport, and copies the datatype's lamport and epoch into this op's id so
         * that a remote apply can restore them.
         */
        public SnapshotOperation(PrivKaleidoData.KaleidoDataTypeImpl datatype, long sseq) {
            super(PrivOperationType.OperationType.SNAPSHOT);
            this.snapshot = datatype.getSnapshot();
            this.prop = datatype.getProperty().toBytes(false);
            this.sseq = sseq;
            setLocalLamport(sseq);
            setLamport(datatype.getLamport());
            setEpoch(datatype.getEpoch());
        }

        public SnapshotOperation() {
            super(PrivOperationType.OperationType.SNAPSHOT);
        }

        public byte[] getProperty() {
            return prop;
        }

        public byte[] getSnapshotWithoutMeta() {
            return snapshot;
        }

        /**
         * Wire order is snapshot, sseq, prop; setSnapshot reads the same order, so the two methods
         * must change together.
         */
        @Override
        public byte[] getSnapshot() {
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
            serializer.write(snapshot);
            serializer.write(sseq);
            serializer.write(prop);
            return serializer.finish();
        }

        @Override
        void setSnapshot(byte[] data) {
            PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(data);
            this.snapshot = deserializer.readByteArray();
            this.sseq = deserializer.readLong();
            this.prop = deserializer.readByteArray();
        }

        /**
         * Counts payload bytes only, without sseq or serializer framing: a 100-byte snapshot with
         * a 20-byte property gives 120.
         */
        public int getSnapshotSize() {
            return snapshot.length + prop.length;
        }

        public long getSseq() {
            return sseq;
        }

        @Override
        public String toStringOfParams() {
            return "sseq:" + sseq + " size:" + this.snapshot.length;
        }

        @Override
        Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl impl) {
            return true;
        }

        @Override
        Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl impl) {
            // An instance made by the no-argument constructor and never passed through setSnapshot
            // has a null snapshot, so it reports NO_OP and leaves impl untouched.
            if (snapshot != null) {
                // Replaces impl's whole state: data, property and checkpoint sseq, then the
                // lamport and epoch taken from this op's id.
                impl.setSnapshot(this.snapshot);
                impl.setProperty(this.prop);
                impl.getCheckPoint().setSseq(this.sseq);
                impl.setLamport(this.getLamport());
                impl.setEpoch(this.getEpoch());
                return true;
            } else {
                return PrivKaleidoData.KaleidoDataTypeImpl.NO_OP;
            }
        }
    }

    /**
     * Carries a DataProperty whose ACLs, custom values and owner are merged into the target DataType.
     */
    public final static class PropertyOperation extends Operation {
        PrivDataProperty.DataProperty property;

        PropertyOperation(PrivDataProperty.DataProperty property) {
            super(PrivOperationType.OperationType.PROPERTY);
            this.property = property;
        }

        PropertyOperation() {
            super(PrivOperationType.OperationType.PROPERTY);
        }

        /**
         * Builds a property holding one custom key, stamped with Timestamp.oldest, the lowest
         * value under Timestamp.compareTo, with Dtuid.nullOne and null for the three middle
         * constructor arguments.
         */
        static PropertyOperation createForCustom(String key, String value) {
            Map<String, PrivDataProperty.Custom> custom = new HashMap<>();
            custom.put(key, new PrivDataProperty.Custom(value, PrivTimestamp.Timestamp.oldest));
            PrivDataProperty.DataProperty property = new PrivDataProperty.DataProperty(PrivUid.Dtuid.nullOne, null, null, null, custom);
            return new PropertyOperation(property);
        }

        public PrivDataProperty.DataProperty getProperty() {
            return property;
        }

        public PrivTimestamp.Timestamp getTimestamp() {
            return this.ts;
        }


        @Override
        byte[] getSnapshot() {
            // The payload is the property encoded with toBytes(true) followed by ts, so
            // setSnapshot must decode with fromBytes(..., true) in the same order.
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
            serializer.write(property.toBytes(true));
            serializer.write(ts);
            return serializer.finish();
        }

        @Override
        void setSnapshot(byte[] data) {
            PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(data);
            this.property = PrivDataProperty.DataProperty.fromBytes(deserializer.readByteArray(), true);
            // Overwrites the ts that setOpId derived from the id, because decode calls setSnapshot
            // after setOpId.
            this.ts = deserializer.readTimestamp();
        }

        @Override
        String toStringOfParams() {
            return ts + property.toString();
        }


        /**
         * Local and remote application are identical, since both delegate to executeCommon.
         */
        @Override
        Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl impl) {
            return executeCommon(impl);
        }

        /**
         * Merges each part of the carried property into impl's current property in place; the ACL
         * and custom updates receive this op's ts, and the owner update receives none.
         */
        Object executeCommon(PrivKaleidoData.KaleidoDataTypeImpl impl) {
            PrivDataProperty.DataProperty current = impl.getProperty();
            // stays true only while none of the updates changes the current property
            boolean isCurrent = true;
            // Each update sits in its own if rather than being joined with ||, so all five run
            // even after an earlier one reports a change.
            if (current.updatePublicAce(property.getPublicAce(), this.ts)) {
                isCurrent = false;
            }
            if (current.updatePermittedUserAcl(property.getPermittedUserAcl(), this.ts)) {
                isCurrent = false;
            }
            if (current.updateGroupAcl(property.getGroupAcl(), this.ts)) {
                isCurrent = false;
            }
            if (current.updateCustom(property.getCustom(), this.ts)) {
                isCurrent = false;
            }
            if (current.updateOwner(property.getOwner())) {
                isCurrent = false;
            }
            // Reports NO_OP only when all five updates returned false, and true when at least one
            // returned true.
            if (isCurrent) {
                return PrivKaleidoData.KaleidoDataTypeImpl.NO_OP;
            } else {
                return true;
            }
        }

        @Override
        Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl impl) {
            return executeCommon(impl);
        }
    }

    /**
     * Carries an error result of a DataType.
     */
    public final static class ErrorOperation extends Operation {
        PrivDataResult.FullDataResult result;

        public ErrorOperation(PrivDataResult.FullDataResult result) {
            super(PrivOperationType.OperationType.ERROR);
            this.result = result;
        }

        public ErrorOperation() {
            super(PrivOperationType.OperationType.ERROR);
        }

        @Override
        byte[] getSnapshot() {
            // Sends only the result's code; id and state travel in the outer Operation.toBytes
            // framing.
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
            serializer.write(result.getCode());
            return serializer.finish();
        }

        @Override
        void setSnapshot(byte[] data) {
            // Reads the code back as an int and maps it to a FullDataResult with fromNum.
            int code = PrivDeserializer.DeserializerBuilder.getDefault(data).readInt();
            this.result = PrivDataResult.FullDataResult.fromNum(code);
        }

        @Override
        public String toStringOfParams() {
            return result.name();
        }

        @Override
        Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl impl) {
            return true;
        }

        @Override
        Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl impl) {
            return true;
        }

        public PrivDataResult.FullDataResult getResult() {
            return result;
        }

        /**
         * Two error operations are equal only when the base fields match and they carry the same
         * FullDataResult constant.
         */
        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            if (!(o instanceof ErrorOperation)) return false;
            ErrorOperation other = (ErrorOperation) o;
            return this.result == other.result;
        }

        @Override
        public JsonObject getAsJsonObject() {
            // Adds the result's message under ErrMsg next to the base type field.
            JsonObject object = super.getAsJsonObject();
            object.addProperty("ErrMsg", result.getMessage());
            return object;
        }

        /**
         * Hashes the result alone, which stays consistent with equals because equal error
         * operations share the same result.
         */
        @Override
        public int hashCode() {
            return 13135 + result.hashCode();
        }
    }

    /**
     * Moves a DataType into a deleting state locally and into the memory only state remotely.
     */
    public final static class DeleteOperation extends Operation {

        public DeleteOperation() {
            super(PrivOperationType.OperationType.DELETE);
        }


        /**
         * The payload is empty, since the operation carries nothing beyond the base fields;
         * setSnapshot accordingly reads nothing.
         */
        @Override
        byte[] getSnapshot() {
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
            return serializer.finish();
        }

        @Override
        void setSnapshot(byte[] data) {
        }

        @Override
        public String toStringOfParams() {
            return "";
        }


        @Override
        Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl impl) throws KaleidoStorageException {
            // ATTACHED becomes DELETING; LOCALLY_STORED becomes MEMORY_ONLY when its state code is
            // ERR_CREATE_KEY_CONFLICT and LOCAL_DELETING otherwise; every other state stays as it
            // is, and true is returned in all cases.
            FullDataState fullState = impl.getFullState();
            switch (fullState) {
                case ATTACHED:
                    impl.updateFullState(FullDataState.DELETING);
                    break;
                case LOCALLY_STORED:
                    if (impl.getStateCode()== OnState.Code.ERR_CREATE_KEY_CONFLICT) {
                        impl.updateFullState(FullDataState.MEMORY_ONLY);
                    } else {
                        impl.updateFullState(FullDataState.LOCAL_DELETING);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override
        Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl impl) throws KaleidoStorageException {
            // A remote delete drops impl to MEMORY_ONLY whatever its current state.
            impl.updateFullState(FullDataState.MEMORY_ONLY);
            return true;
        }
    }

    /**
     * Carries the initial snapshot and property of a created DataType.
     */
    public final static class CreateOperation extends Operation {
        byte[] snapshot;
        byte[] prop;

        /**
         * Captures impl's snapshot, and its property encoded with toBytes(false), at construction
         * time.
         */
        public CreateOperation(PrivKaleidoData.KaleidoDataTypeImpl impl) {
            super(PrivOperationType.OperationType.CREATE);
            this.snapshot = impl.getSnapshot();
            this.prop = impl.getProperty().toBytes(false);
        }

        public CreateOperation() {
            super(PrivOperationType.OperationType.CREATE);
        }

        /**
         * Wire order is snapshot then prop, matching setSnapshot.
         */
        @Override
        byte[] getSnapshot() {
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
            serializer.write(snapshot);
            serializer.write(prop);
            return serializer.finish();
        }

        @Override
        void setSnapshot(byte[] data) {
            PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(data);
            this.snapshot = deserializer.readByteArray();
            this.prop = deserializer.readByteArray();
        }

        @Override
        public String toStringOfParams() {
            // Renders the JSON object, for example {"type":"CREATE","length":12} for a 12-byte
            // snapshot.
            return getAsJsonObject().toString();
        }

        @Override
        Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl impl) throws KaleidoStorageException {
            // Moves impl to LOCALLY_STORED unless it is MEMORY_ONLY, ATTACHED or
            // ATTACHING_OR_CREATING, which keep their state.
            if ((impl.getFullState() != FullDataState.MEMORY_ONLY)
                    && (impl.getFullState() != FullDataState.ATTACHED)
                    && (impl.getFullState() != FullDataState.ATTACHING_OR_CREATING)) {
                impl.updateFullState(FullDataState.LOCALLY_STORED);
            }
            return true;
        }

        @Override
        Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl impl) throws KaleidoStorageException {
            // Installs the carried snapshot and property before the state change; a MEMORY_ONLY
            // datatype gets the data but keeps its state, and any other state becomes ATTACHED.
            impl.setSnapshot(snapshot);
            impl.setProperty(prop);
            if (impl.getFullState() != FullDataState.MEMORY_ONLY) {
                impl.updateFullState(FullDataState.ATTACHED);
            }
            return true;
        }

        /**
         * Decodes the prop bytes on every call instead of holding a DataProperty object.
         */
        public PrivDataProperty.DataProperty getProperty() {
            return PrivDataProperty.DataProperty.fromBytes(prop, false);
        }

        public void setProperty(final PrivDataProperty.DataProperty p) {
            this.prop = p.toBytes(false);
        }


        @Override
        public JsonObject getAsJsonObject() {
            JsonObject object = super.getAsJsonObject();
            object.addProperty("length", snapshot.length);
            return object;
        }

        /**
         * Compares the snapshot bytes on top of the base fields; prop takes no part in equality.
         */
        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            if (!(o instanceof CreateOperation)) return false;
            CreateOperation other = (CreateOperation) o;
            if (!Arrays.equals(this.snapshot, other.snapshot)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the snapshot alone, which stays consistent with equals because equal create
            // operations have equal snapshot bytes.
            return 13135 + Arrays.hashCode(snapshot);
        }

    }

    /**
     * Base class of all operations, identified by an {@link OperationId}.
     * This Operation is used to synchronize data among all clients.
     */
    public static abstract class Operation {
        /**
         * Holds epoch, lamport, client number and sequence; the setters below change it in place.
         */
        private OperationId id;
        /**
         * setOpId sets this from the id's lamport, and setLocalLamport can override it, as
         * SnapshotOperation does with its sseq; toString prints it in brackets.
         */
        private long localLamport;
        private PrivOperationType.OperationType opType;
        private FullDataState dataState;
        /**
         * Derived from id only in setOpId: the constructor leaves it null, and setEpoch and
         * setLamport do not refresh it.
         */
        protected PrivTimestamp.Timestamp ts;

        Operation(PrivOperationType.OperationType type) {
            this.opType = type;
            // Every new operation starts in ATTACHING with a fresh OperationId until decode or the
            // setters replace them.
            this.dataState = FullDataState.ATTACHING;
            this.id = new OperationId();
        }

        public FullDataState getDataState() {
            return dataState;
        }

        public void setDataState(FullDataState dataState) {
            this.dataState = dataState;
        }

        /**
         * Layout is type code, data state code, id bytes, then subclass payload; decode reads
         * exactly this sequence.
         */
        public byte[] toBytes() {
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
            serializer.write(opType.getCode());
            serializer.write(dataState.getCode());
            serializer.write(id.toBytes());
            serializer.write(getSnapshot());
            return serializer.finish();
        }

        public static <T extends Operation> T decode(byte[] data) {
            PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(data);
            byte typecode = deserializer.readByte();
            FullDataState dataState = FullDataState.fromCode(deserializer.readByte());
            OperationId id = OperationId.fromBytes(deserializer.readByteArray());
            byte[] snapshot = deserializer.readByteArray();
            // The type code selects the subclass, whose no-argument constructor is invoked
            // reflectively, so a subclass without one fails here.
            Class c = PrivOperationType.OperationType.getClass(typecode);
            Operation op = null;
            try {
                op = (Operation) c.getDeclaredConstructor().newInstance();
                // setOpId runs before setSnapshot so that a payload carrying its own ts, as in
                // PropertyOperation, replaces the id-derived one instead of being replaced by it.
                op.setOpId(id);
                op.setDataState(dataState);
                op.setSnapshot(snapshot);
            } catch (Exception e) {
                logger.error("exception occurs while decoding {} operation with {} : {}"
                        , c != null ? c.getName() : "unknown"
                        , Base64.encodeBase64String(data)
                        , e);
                throw new KaleidoRuntimeException(e);
            }
            // The cast is unchecked, so a caller expecting the wrong subclass gets a
            // ClassCastException at its own assignment rather than here.
            return (T) op;
        }

        public OperationId getId() {
            return id;
        }

        void setOpId(OperationId id) {
            this.id = id;
            // Resets localLamport to the id's lamport and rebuilds ts from the id, discarding
            // earlier values.
            this.localLamport = id.getLamport();
            this.ts = new PrivTimestamp.Timestamp(id);
        }

        public short getEpoch() {
            return id.getEpoch();
        }

        public void setEpoch(short epoch) {
            id.setEpoch(epoch);
        }

        public long getLamport() {
            return id.getLamport();
        }

        public void setLamport(long lamport) {
            id.setLamport(lamport);
        }

        public int getClientNum() {
            return id.getClientNum();
        }

        public void setClientNum(int clientNum) {
            id.setClientNum(clientNum);
        }

        /**
         * Integer.MIN_VALUE is the value treated here as the initial client number.
         */
        public boolean hasInitialClientNum() {
            return id.getClientNum() == Integer.MIN_VALUE;
        }

        public int getSeq() {
            return id.getSeq();
        }

        public void setSeq(int seq) {
            id.setSeq(seq);
        }

        public long getLocalLamport() {
            return localLamport;
        }

        public void setLocalLamport(long localLamport) {
            this.localLamport = localLamport;
        }

        public PrivOperationType.OperationType getType() {
            return opType;
        }

        boolean isMeta() {
            return opType.isMeta();
        }

        JsonObject getAsJsonObject() {
            JsonObject object = new JsonObject();
            object.addProperty("type", opType.name());
            return object;
        }

        @Override
        public String toString() {
            // Prints the type name, the id, the local lamport in brackets, then the subclass
            // parameters.
            return opType.name() + id.toString() + " [" + localLamport + "] " + toStringOfParams();
        }

        public String toShortString() {
            return opType.name() + id.toString() + " [" + localLamport + "]";
        }

        /**
         * Override this method to implement the operation mutating datum
         *
         * @param impl
         * @return result of applying this operation
         * @throws KaleidoStorageException
         */
        abstract Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl impl) throws KaleidoStorageException;

        /**
         * Override this method to implement the operation mutating datum
         *
         * @param impl
         * @return result of applying this operation
         * @throws KaleidoStorageException
         */
        abstract Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl impl) throws KaleidoStorageException;

        abstract byte[] getSnapshot();

        abstract void setSnapshot(byte[] data);

        abstract String toStringOfParams();

        /**
         * Equality covers type, data state and id only; subclasses that carry a payload add their
         * own comparisons on top.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            if (o == this) return true;
            if (!(o instanceof Operation)) return false;
            Operation other = (Operation) o;
            if (this.opType != other.opType) return false;
            if (this.dataState != other.dataState) return false;
            if (!this.id.equals(other.id)) return false;
            return true;
        }

        /**
         * Hashes the id alone, so equal operations hash alike.
         */
        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }
}
