/*
 * Holds one storage row decoded into typed fields, all set once in the constructor. The id, the
 * type code, the spec and the state are decoded here, while the row is being built. The operation
 * id is put together from four columns and the checkpoint from two. The snapshot and property
 * arrays are kept as given.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataType.FullDataType;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * A data type row read from the storage, with its snapshot. The property stays in bytes, as
 * setProperty takes it.
 */
final class RecordKaleidoData {
    final int dataIntKey;
    final Dtuid dtuid;
    final String key;
    final FullDataType type;
    final FullDataTypeSpec typeSpec;
    final OperationId opId;
    final CheckPoint cp;
    final FullDataState state;
    final byte[] snapshot;
    final byte[] property;

    RecordKaleidoData(int dataIntKey, byte[] dtuid, String key, byte type, byte[] typeSpec, short epoch, long lamport,
            int clientNum, int seq, int state, long cpSseq, int cpCseq, byte[] snapshot, byte[] property) {
        this.dataIntKey = dataIntKey;
        // A NULL column gives a null dtuid.
        this.dtuid = Dtuid.fromBytes(dtuid);
        this.key = key;
        this.type = FullDataType.fromCode(type);
        this.typeSpec = FullDataTypeSpec.fromBytes(typeSpec);
        // The operation id is built empty and then filled field by field from epoch, lamport,
        // clientNum and seq.
        this.opId = new OperationId();
        this.opId.setEpoch(epoch);
        this.opId.setLamport(lamport);
        this.opId.setClientNum(clientNum);
        this.opId.setSeq(seq);
        // With cpSseq 0 and cpCseq Integer.MIN_VALUE, this checkpoint equals a new CheckPoint().
        this.cp = new CheckPoint(cpSseq, cpCseq);
        this.state = FullDataState.fromCode(state);
        // Both arrays are stored by reference, so the record shares them with the caller.
        this.snapshot = snapshot;
        this.property = property;
    }
}
