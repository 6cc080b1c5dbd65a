/*
 * Orders operations by epoch, then lamport, then client number, with epoch and lamport packed into
 * one long: the epoch in the top 16 bits and the lamport in the low 48. The magnitude of
 * compareTo's result tells which component decided the order: 3 for epoch, 2 for lamport, 1 for
 * client number.
 */
package com.naver.kaleido;

/**
 * Holder of the Timestamp class
 */
class PrivTimestamp {
    /**
     * Timestamp with epoch lamport and client num
     * oldest Timestamp is immediately lost
     * @see #epochLamport
     * @see #clientNum
     */
    public final static class Timestamp implements Comparable<Timestamp> { //oldest timestamp is immediately lost
        /**
         * Long.MIN_VALUE gives epoch bits of Short.MIN_VALUE and lamport 0, with clientNum
         * Integer.MIN_VALUE, so compareTo never ranks it above another timestamp; toString shows
         * it as E0 L0 C-2147483648.
         */
        public final static Timestamp oldest = new Timestamp(Long.MIN_VALUE, Integer.MIN_VALUE);
        private final long epochLamport;
        private final int clientNum;
        public Timestamp(long epochLamport, int clientNum) {
            this.epochLamport = epochLamport;
            this.clientNum = clientNum;
        }
        public Timestamp(OperationId id) {
            // Shifts the sign-extended epoch into the top 16 bits and ORs in the lamport, which
            // compareTo and toString read back through a 48-bit mask.
            this.epochLamport = ((long) id.getEpoch() << 48 | id.getLamport());
            this.clientNum = id.getClientNum();
        }
        @Override
        public boolean equals(Object o) {
            if(o==null) return false;
            if(o==this) return true;
            if(!(o instanceof Timestamp)) return false;
            Timestamp other = (Timestamp)o;
            return epochLamport==other.epochLamport && clientNum==other.clientNum;
        }
        @Override
        public int compareTo(Timestamp t) {
            // Epochs are sign-extended shorts, so their int difference cannot overflow.
            int diffE = (int) (this.epochLamport >> 48) - (int) (t.epochLamport >> 48);
            if (diffE != 0) return diffE > 0 ? 3 : -3;
            long diffL = ((0xFFFFFFFFFFFFL & this.epochLamport) - (0xFFFFFFFFFFFFL & t.epochLamport));
            if (diffL != 0) return diffL > 0 ? 2 : -2;
            // Subtracts as long, because Integer.MAX_VALUE minus Integer.MIN_VALUE would overflow
            // an int and flip the sign.
            long diffC = (long) this.clientNum - t.clientNum;
            if (diffC != 0) return diffC > 0 ? 1 : -1;
            return 0;
        }
        @Override
        public String toString() {
            // Offsets the signed epoch by -Short.MIN_VALUE so it prints in the range 0 to 65535.
            int edef = (short) (this.epochLamport >> 48) - Short.MIN_VALUE;
            return String.format("E%d L%d C%d", edef, (0xFFFFFFFFFFFFL & this.epochLamport), this.clientNum);
        }
        public long getEpochLamport() {
            return epochLamport;
        }
        public short getEpoch() {
            return (short) (epochLamport >> 48);
        }
        public int getClientNum() {
            return clientNum;
        }
        @Override
        public int hashCode() {
            // Mixes the high and low 32 bits of epochLamport with clientNum, the same fields
            // equals compares.
            int h = 13135 + (int) (epochLamport >>> 32);
            h = (h * 37) + (int) epochLamport;
            return (h * 37) + clientNum;
        }
    }
}
