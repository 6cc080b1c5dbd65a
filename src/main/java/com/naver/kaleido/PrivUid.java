package com.naver.kaleido;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * Holder of the 16-byte ids. Dtuid names a data type, and also a user or an owner; Cuid names a
 * client. Both print as 32 lowercase hex digits, which fromString reads back.
 */
class PrivUid {
    static final int SIZE = 16;

    abstract static class Uid {
        private final byte[] bytes;

        Uid() {
            UUID uuid = UUID.randomUUID();
            this.bytes = ByteBuffer.allocate(SIZE)
                    .putLong(uuid.getMostSignificantBits())
                    .putLong(uuid.getLeastSignificantBits())
                    .array();
        }

        Uid(byte[] bytes) {
            // Always a copy of exactly 16 bytes, so later changes by the caller do not reach the id.
            if (bytes == null || bytes.length != SIZE) {
                throw new KaleidoRuntimeException("An id must have " + SIZE + " bytes");
            }
            this.bytes = bytes.clone();
        }

        public byte[] toBytes() {
            return bytes.clone();
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            // A Dtuid never equals a Cuid, even with the same bytes.
            if (o == null || o.getClass() != getClass()) return false;
            return Arrays.equals(bytes, ((Uid) o).bytes);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(bytes);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(SIZE * 2);
            for (byte b : bytes) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        }

        static byte[] parseHex(String hex) {
            if (hex == null || hex.length() != SIZE * 2) {
                throw new KaleidoRuntimeException("An id must have " + SIZE * 2 + " hex digits: " + hex);
            }
            byte[] bytes = new byte[SIZE];
            for (int i = 0; i < SIZE; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            return bytes;
        }
    }

    /**
     * The id of a data type, a user or an owner. nullOne, all zeros, means "no owner".
     */
    public static final class Dtuid extends Uid {
        public static final Dtuid nullOne = new Dtuid(new byte[SIZE]);

        public Dtuid() {
            super();
        }

        public Dtuid(byte[] bytes) {
            super(bytes);
        }

        /**
         * A null input, such as a NULL column, gives null.
         */
        public static Dtuid fromBytes(byte[] bytes) {
            return bytes == null ? null : new Dtuid(bytes);
        }

        public static Dtuid fromString(String hex) {
            return new Dtuid(parseHex(hex));
        }
    }

    /**
     * The id of a client, made once per local client and replaced only when the server reports a
     * duplicate.
     */
    public static final class Cuid extends Uid {
        public Cuid() {
            super();
        }

        private Cuid(byte[] bytes) {
            super(bytes);
        }

        public static Cuid fromBytes(byte[] bytes) {
            return bytes == null ? null : new Cuid(bytes);
        }
    }
}
