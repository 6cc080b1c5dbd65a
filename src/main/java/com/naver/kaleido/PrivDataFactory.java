/*
 * Turns stored rows into live data type objects, and copies them. The row-based create decodes the
 * ids, the type code, the spec and the property from their bytes, then hands off to the
 * object-based create. That create picks the concrete class by DataType and applies the snapshot.
 * The row-based create then restores epoch, lamport, seq, state and checkpoint on the result.
 * clone goes through the same object-based create with the source's values, then copies the
 * operation id, the checkpoint and the state.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataType.FullDataType;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivUid.Dtuid;

class PrivDataFactory {
    /**
     * Builds data types from stored rows and copies them.
     */
    static final class DataFactory {
        /**
         * Builds a data type from a DATATYPES row: ids, type and spec, then its epoch, lamport,
         * seq, state and checkpoint.
         */
        static KaleidoDataTypeImpl create(int clientNum, byte[] dtuid, String key, byte type, byte[] typeSpec,
                short epoch, long lamport, int seq, int state, long cpSseq, int cpCseq, byte[] snapshot,
                byte[] property) {
            // clientNum and the ids are fixed here, at construction; the setters below run after
            // the snapshot has been applied, so the values they write are the ones the returned
            // object holds.
            KaleidoDataTypeImpl data = create(Dtuid.fromBytes(dtuid), key, FullDataType.fromCode(type).type, clientNum,
                    FullDataTypeSpec.fromBytes(typeSpec), DataProperty.fromBytes(property, false), snapshot);
            data.setEpoch(epoch);
            data.setLamport(lamport);
            data.setSeq(seq);
            data.setFullState(FullDataState.fromCode(state));
            // The checkpoint comes from two columns; cpSseq 0 with cpCseq Integer.MIN_VALUE gives
            // the same as a new CheckPoint().
            data.setCheckPoint(new CheckPoint(cpSseq, cpCseq));
            return data;
        }

        /**
         * A null property becomes an empty one with no owner, so that property operations can be
         * replayed on the result. A non-null snapshot is applied.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        static KaleidoDataTypeImpl create(Dtuid dtuid, String key, DataType type, int clientNum, FullDataTypeSpec spec,
                DataProperty prop, byte[] snapshot) {
            // The placeholder property has Dtuid.nullOne as its owner and null for its other four
            // fields.
            if (prop == null) {
                prop = new DataProperty(Dtuid.nullOne, null, null, null, null);
            }

            KaleidoDataTypeImpl data;
            // Only these six types are built, and any other DataType throws. The spec is read only
            // for VARIABLE, ARRAY, HASHMAP and LINKEDLIST, so the counters accept any spec,
            // including null.
            switch (type) {
                case INTCNT:
                    data = new KaleidoIntCnt(dtuid, key, clientNum, prop);
                    break;
                case REALCNT:
                    data = new KaleidoRealCnt(dtuid, key, clientNum, prop);
                    break;
                case VARIABLE:
                    data = new KaleidoVariable(dtuid, key, clientNum, spec.getValueClass(), prop);
                    break;
                case ARRAY:
                    data = new KaleidoArray(dtuid, key, clientNum, spec.getSize(), spec.getValueClass(), prop);
                    break;
                case HASHMAP:
                    data = new KaleidoHashMap(dtuid, key, clientNum, spec.getKeyClass(), spec.getValueClass(), prop);
                    break;
                case LINKEDLIST:
                    data = new KaleidoLinkedList(dtuid, key, clientNum, spec.getValueClass(), prop);
                    break;
                default:
                    throw new KaleidoRuntimeException("Not supported DataType " + type);
            }

            // A null snapshot leaves the object as its constructor made it.
            if (snapshot != null) {
                data.setSnapshot(snapshot);
            }
            return data;
        }

        /**
         * A detached copy with the same ids, state, checkpoint and contents, and no broker.
         */
        static KaleidoDataTypeImpl clone(KaleidoDataTypeImpl data) {
            // The property is cloned so that the copy and the source do not share one property
            // object.
            KaleidoDataTypeImpl copy = create(data.getDtuid(), data.getKey(), data.getType(), data.getClientNum(),
                    data.getFullTypeSpec(), data.getProperty().clone(), data.getSnapshot());
            // The operation id is rebuilt from its bytes, so the copy gets its own OperationId
            // rather than the source's.
            copy.setOpId(OperationId.fromBytes(data.getOpId().toBytes()));
            // The checkpoint is cloned as well, so later seq updates on one object do not reach
            // the other.
            copy.setCheckPoint(data.getCheckPoint().clone());
            copy.setFullState(data.getFullState());
            return copy;
        }
    }
}
