package com.naver.kaleido;

/**
 * Holder of the CheckPoint class.
 */
class PrivCheckPoint {
    /**
     * How far a data type is synchronized: sseq is the last server sequence this client has, and
     * cseq the last of its own operation seqs the server has acknowledged. Both start at their
     * lowest values, 0 and Integer.MIN_VALUE, since client seqs start at Integer.MIN_VALUE and
     * the first push starts at cseq + 1.
     */
    public static final class CheckPoint implements Cloneable {
        long sseq;
        int cseq;

        public CheckPoint() {
            this(0L, Integer.MIN_VALUE);
        }

        public CheckPoint(long sseq, int cseq) {
            this.sseq = sseq;
            this.cseq = cseq;
        }

        public long getSseq() {
            return sseq;
        }

        public void setSseq(long sseq) {
            this.sseq = sseq;
        }

        public int getCseq() {
            return cseq;
        }

        public void setCseq(int cseq) {
            this.cseq = cseq;
        }

        /**
         * Layout is sseq, then cseq; fromBytes reads them in this order.
         */
        public byte[] toBytes() {
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
            serializer.write(sseq);
            serializer.write(cseq);
            return serializer.finish();
        }

        public static CheckPoint fromBytes(byte[] bytes) {
            PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            long sseq = deserializer.readLong();
            return new CheckPoint(sseq, deserializer.readInt());
        }

        @Override
        public CheckPoint clone() {
            return new CheckPoint(sseq, cseq);
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof CheckPoint)) return false;
            CheckPoint other = (CheckPoint) o;
            return sseq == other.sseq && cseq == other.cseq;
        }

        @Override
        public int hashCode() {
            return 31 * Long.hashCode(sseq) + cseq;
        }

        @Override
        public String toString() {
            // cseq is shown as a zero-based count, as in the other logs of seqs.
            return "(" + sseq + ", " + ((long) cseq - Integer.MIN_VALUE) + ")";
        }
    }
}
