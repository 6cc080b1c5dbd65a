package com.naver.kaleido;

/**
 * Identity of an operation: epoch, lamport clock, client number and the client's own seq. A data
 * type holds one and takes a copy of it for each operation it makes.
 */
class OperationId {
    private short epoch;
    private long lamport;
    private int clientNum;
    private int seq;

    /**
     * Epoch Short.MIN_VALUE, lamport 0, and client number and seq Integer.MIN_VALUE: the lowest
     * values, meaning no operation and no assigned client yet.
     */
    OperationId() {
        this(Short.MIN_VALUE, 0L, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    private OperationId(short epoch, long lamport, int clientNum, int seq) {
        this.epoch = epoch;
        this.lamport = lamport;
        this.clientNum = clientNum;
        this.seq = seq;
    }

    short getEpoch() {
        return epoch;
    }

    void setEpoch(short epoch) {
        this.epoch = epoch;
    }

    long getLamport() {
        return lamport;
    }

    void setLamport(long lamport) {
        this.lamport = lamport;
    }

    int getClientNum() {
        return clientNum;
    }

    void setClientNum(int clientNum) {
        this.clientNum = clientNum;
    }

    int getSeq() {
        return seq;
    }

    void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Takes the next seq and lamport, and returns a copy so that the operation keeps its own id.
     */
    OperationId next() {
        seq++;
        lamport++;
        return copy();
    }

    /**
     * Gives back the seq and lamport taken by next(), for an operation that was not executed.
     */
    OperationId rollback() {
        seq--;
        lamport--;
        return copy();
    }

    /**
     * Moves the clock past a received lamport. The +1 keeps local lamports strictly increasing,
     * which the history's primary key (DataIntKey, LocalLamport) needs.
     */
    void syncLamport(long remote) {
        lamport = Math.max(lamport, remote) + 1;
    }

    private OperationId copy() {
        return new OperationId(epoch, lamport, clientNum, seq);
    }

    byte[] toBytes() {
        PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
        serializer.write(epoch);
        serializer.write(lamport);
        serializer.write(clientNum);
        serializer.write(seq);
        return serializer.finish();
    }

    static OperationId fromBytes(byte[] bytes) {
        PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
        short epoch = deserializer.readShort();
        long lamport = deserializer.readLong();
        int clientNum = deserializer.readInt();
        return new OperationId(epoch, lamport, clientNum, deserializer.readInt());
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof OperationId)) return false;
        OperationId other = (OperationId) o;
        return epoch == other.epoch && lamport == other.lamport && clientNum == other.clientNum && seq == other.seq;
    }

    @Override
    public int hashCode() {
        int h = 13135 + epoch;
        h = h * 37 + Long.hashCode(lamport);
        h = h * 37 + clientNum;
        return h * 37 + seq;
    }

    @Override
    public String toString() {
        // Epoch and seq are shown from their lowest values, as Timestamp shows the epoch.
        return String.format("(E%d L%d C%d S%d)", epoch - Short.MIN_VALUE, lamport, clientNum, (long) seq - Integer.MIN_VALUE);
    }
}
