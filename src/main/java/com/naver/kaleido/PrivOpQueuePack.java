/*
 * Packages one data type's state for exchange: its dtuid, key, type code, epoch, checkpoint,
 * pending operation queue and type specification. It also carries a summary bitmap whose flags
 * mark create, attach, detach, delete, snapshot and error. toBytes writes the fields in a fixed
 * order and appends the key and type spec only when the CREATE, ATTACH or ERROR flag is set.
 * fromBytes reads the same order and takes the key and spec only if bytes remain. The constructor
 * replaces a null key with "" and a null spec with an empty one, so equals and hashCode can
 * dereference them.
 */
package com.naver.kaleido;

import java.util.List;

class PrivOpQueuePack {
    public static final class OpQueuePack {
        /**
         * Single-bit flags combined by OR in summary; BIT_NORMAL (0) means that no flag is set,
         * not a bit of its own.
         */
        public static final byte BIT_NORMAL = 0x00;
        public static final byte BIT_CREATE = 0x01;
        public static final byte BIT_ATTACH = 0x02;
        public static final byte BIT_DETACH = 0x04;
        public static final byte BIT_DELETE = 0x08;
        public static final byte BIT_SNAPSHOT = 0x10;
        public static final byte BIT_ERROR = 0x20;

        private byte summary; // OpQueue가 가지고 있는 내용을 비트맵으로 설명, bit set시 1의 value를 가짐
        private PrivUid.Dtuid dtuid;
        private String key;
        private byte type;
        private short epoch;
        private PrivCheckPoint.CheckPoint checkPoint;
        private PrivOpQueue.OpQueue opQ;
        private PrivDataTypeSpec.FullDataTypeSpec typeSpec;

        /**
         * Copies field references, so the copy shares the queue, checkpoint, dtuid and type spec
         * objects with the original.
         */
        public OpQueuePack(OpQueuePack other) {
            this(other.getDtuid(), other.getKey(), other.getType(), other.getEpoch(), other.getOpQueue(),
                    other.getCheckPoint(), other.getSummary(), other.getTypeSpec());
        }

        /**
         * Starts with no summary flags and an empty type spec.
         */
        public OpQueuePack(PrivUid.Dtuid dtuid, String key, byte type, short epoch, PrivOpQueue.OpQueue opQ,
                           PrivCheckPoint.CheckPoint seq) {
            this(dtuid, key, type, epoch, opQ, seq, BIT_NORMAL, new PrivDataTypeSpec.FullDataTypeSpec());
        }

        public OpQueuePack(PrivUid.Dtuid dtuid, String key, byte type, short epoch, PrivOpQueue.OpQueue opQ,
                           PrivCheckPoint.CheckPoint checkPoint, byte summary, PrivDataTypeSpec.FullDataTypeSpec typeSpec) {
            this.summary = summary;
            this.dtuid = dtuid;
            this.type = type;
            this.epoch = epoch;
            this.checkPoint = checkPoint;
            this.opQ = opQ;
            if (key == null) {
                this.key = "";
            }
            else {
                this.key = key;
            }

            if (typeSpec == null) {
                this.typeSpec = new PrivDataTypeSpec.FullDataTypeSpec();
            }
            else {
                this.typeSpec = typeSpec;
            }
        }

        /**
         * Reads the summary byte, dtuid, type byte, epoch short, sseq long, cseq int and the
         * operation queue as a byte array, mirroring toBytes position by position. Key and spec
         * are written only under the CREATE, ATTACH or ERROR flags, so their presence is detected
         * by whether bytes remain. When they are absent, the constructor fills in "" and an empty
         * spec.
         */
        static public OpQueuePack fromBytes(byte[] bytes) {
            PrivDeserializer.Deserializer dsr = PrivDeserializer.DeserializerBuilder.getDefault(bytes);

            // deserialize summary
            byte summary = dsr.readByte();

            // deserialize dtuid
            PrivUid.Dtuid dtuid = dsr.readDtuid();

            // deserialize data type
            byte type = dsr.readByte();

            short epoch = dsr.readShort();

            // deserialize sseq and cseq
            long sseq = dsr.readLong();
            int cseq = dsr.readInt();
            PrivCheckPoint.CheckPoint checkPoint = new PrivCheckPoint.CheckPoint(sseq, cseq);

            // deserialize opQueue
            PrivOpQueue.OpQueue opQ = PrivOpQueue.OpQueue.fromByteArray(dsr.readByteArray());

            // deserialize datatype specification
            String key = null;
            PrivDataTypeSpec.FullDataTypeSpec typeSpec = null;
            if (dsr.hasMore()) {
                key = dsr.readString();
                typeSpec = PrivDataTypeSpec.FullDataTypeSpec.fromBytes(dsr.readByteArray());
            }
            return new OpQueuePack(dtuid, key, type, epoch, opQ, checkPoint, summary, typeSpec);
        }

        public boolean hasCreateBit() {
            return isBitSet(BIT_CREATE);
        }

        public boolean hasAttachBit() {
            return isBitSet(BIT_ATTACH);
        }

        public boolean hasDetachBit() {
            return isBitSet(BIT_DETACH);
        }

        public boolean hasDeleteBit() {
            return isBitSet(BIT_DELETE);
        }

        public boolean hasSnapshotBit() {
            return isBitSet(BIT_SNAPSHOT);
        }

        /**
         * The field order here must match fromBytes exactly, because the reader works by position
         * without tags.
         */
        public byte[] toBytes() {
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
            // summary
            serializer.write(summary);

            // dtuid
            serializer.write(dtuid);

            // type
            serializer.write(type);

            // epoch
            serializer.write(epoch);

            // sseq & cseq
            serializer.write(checkPoint.getSseq());
            serializer.write(checkPoint.getCseq());

            // ops
            serializer.write(opQ.toBytes());

            // key + specification
            if ((summary & BIT_CREATE) == BIT_CREATE || (summary & BIT_ATTACH) == BIT_ATTACH
                    || (summary & BIT_ERROR) == BIT_ERROR) {

                // fromBytes relies on this condition, reading key and spec only when bytes are
                // left after the queue.
                serializer.write(key);
                serializer.write(typeSpec.toBytes());
            }

            return serializer.finish();
        }

        public boolean hasErrorBit() {
            return isBitSet(BIT_ERROR);
        }

        public PrivUid.Dtuid getDtuid() {
            return dtuid;
        }

        public void setDtuid(PrivUid.Dtuid dtuid) {
            this.dtuid = dtuid;
        }

        public String getKey() {
            return key;
        }

        public byte getType() {
            return type;
        }

        public short getEpoch() {
            return epoch;
        }

        public void setEpoch(short epoch) {
            this.epoch = epoch;
        }

        public PrivCheckPoint.CheckPoint getCheckPoint() {
            return this.checkPoint;
        }

        public void setCheckPoint(PrivCheckPoint.CheckPoint checkPoint) {
            this.checkPoint = checkPoint;
        }

        public PrivOpQueue.OpQueue getOpQueue() {
            return opQ;
        }

        public void setOpQueue(PrivOpQueue.OpQueue opQ) {
            this.opQ = opQ;
        }

        List<PrivOperations.Operation> getOperations() {
            return opQ.asList();
        }

        public PrivDataTypeSpec.FullDataTypeSpec getTypeSpec() {
            return typeSpec;
        }

        /**
         * Drops up to count operations from the head; polling an empty LinkedList returns null, so
         * a count larger than the queue simply empties it.
         */
        public void exclude(int count) {
            for (int i = 0; i < count; i++) {
                this.opQ.poll();
            }
        }

        public PrivOperations.Operation peek() {
            return this.opQ.peek();
        }

        public PrivOperations.Operation poll() {
            return this.opQ.poll();
        }

        /**
         * For BIT_NORMAL it tests that summary is exactly zero; for any other mask, every bit of
         * the mask must be set. A summary of 0x03 gives true for BIT_CREATE, BIT_ATTACH and the
         * combined mask 0x03, but false for BIT_NORMAL.
         */
        public boolean isBitSet(byte mask) {
            if (mask == BIT_NORMAL) {
                return summary == BIT_NORMAL;
            }
            else {
                return (summary & mask) == mask;
            }
        }

        public byte getSummary() {
            return summary;
        }

        /**
         * OR keeps the existing flags, so 0x01 with 0x04 added yields 0x05.
         */
        public void addSummary(byte summary) {
            this.summary = (byte) (this.summary | summary);
        }

        /**
         * Clears only the given bits, so removing 0x01 from 0x05 leaves 0x04.
         */
        public void removeSummary(byte summary) {
            this.summary = (byte) (this.summary & (~summary));
        }

        /**
         * Abbreviations are indexed by bit position, so a summary of 0x05 yields "( CR DT )". With
         * no flags set, the builder holds only "( )", and its length of 3 selects the "( - )"
         * form.
         */
        public String getSummaryString() {
            StringBuilder sb = new StringBuilder();

            byte pr = 0;
            String[] prStr = new String[]{"cr", "at", "dt", "de", "sn", "er"};

            sb.append("( ");
            // append the upper-cased abbreviation of every set bit, lowest bit first
            for (int i = 0; i < prStr.length; i++) {
                pr = (byte) (summary >> i);
                pr = (byte) (pr & 0x01);

                if (pr == 1) {
                    sb.append(prStr[i].toUpperCase());
                    sb.append(" ");
                }
            }
            sb.append(")");
            String s = sb.toString();
            if (s.length() <= 3) {
                return "( - )";
            }
            else {
                return s;
            }
        }

        @Override
        public String toString() {
            String dtype = "UNKNOWN";
            // A type code of 0 is shown as UNKNOWN instead of being resolved through
            // FullDataType.fromCode.
            if (type != 0) {
                dtype = PrivDataType.FullDataType.fromCode(type).name();
            }

            // The epoch is shifted by -Short.MIN_VALUE so that it prints in the range 0..65535; a
            // stored -32768 shows as 0 and -32767 as 1.
            return "[" + dtype + " \"" + key + "\" " + "dtuid: " + dtuid + " epoch: " + (epoch - Short
                    .MIN_VALUE) + " CP: " + checkPoint + " " + getSummaryString() + " " + opQ.toShortString
                    () + "] ";
        }

        /**
         * Compares dtuid, key, type, epoch, checkpoint, summary and the operation queue; the type
         * spec is not part of equality.
         */
        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }

            if (other == this) {
                return true;
            }

            if (!(other instanceof OpQueuePack)) {
                return false;
            }

            OpQueuePack now = (OpQueuePack) other;

            if (!this.dtuid.equals(now.dtuid)) {
                return false;
            }
            if (!this.key.equals(now.key)) {
                return false;
            }

            if (this.type != now.type) {
                return false;
            }

            if (this.epoch != now.epoch) {
                return false;
            }

            if (!this.checkPoint.equals(now.checkPoint)) {
                return false;
            }

            if (this.summary != now.summary) {
                return false;
            }

            if (!this.opQ.equals(now.opQ)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes every field that equals compares except the epoch, so packs that are equal
            // hash alike.
            int x = 13135;

            x += this.dtuid.hashCode();
            x = x * 37 + this.key.hashCode();
            x = x * 37 + this.type;
            x = x * 37 + this.opQ.hashCode();
            x = x * 37 + this.checkPoint.hashCode();
            x = x * 37 + this.summary;

            return x;
        }
    }
}
