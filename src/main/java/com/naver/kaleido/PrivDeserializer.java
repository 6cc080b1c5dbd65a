/*
 * Reads values off one ByteBuffer in sequence, and each read moves the position forward. Compound
 * reads are built from the primitive ones. Strings and JSON rest on length-prefixed byte arrays.
 * Timestamps are a long followed by an int, ids are 16 raw bytes, and ACEs are a code byte
 * followed by a timestamp. Nothing in the bytes marks a type, so a caller must read in exactly the
 * order the writer used.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Reads what PrivSerializer writes, in the same order. Reading past the end throws
 * java.nio.BufferUnderflowException.
 */
class PrivDeserializer {
    static final class DeserializerBuilder {
        /**
         * A new deserializer at position 0; null reads as empty.
         */
        static Deserializer getDefault(byte[] bytes) {
            // For empty input, hasMore is false from the start and every read throws.
            return new Deserializer(bytes == null ? new byte[0] : bytes);
        }
    }

    static final class Deserializer {
        private final ByteBuffer in;

        private Deserializer(byte[] bytes) {
            // The buffer is big-endian by default, which matches the DataOutputStream order the
            // writer uses.
            this.in = ByteBuffer.wrap(bytes);
        }

        boolean hasMore() {
            return in.hasRemaining();
        }

        byte readByte() {
            return in.get();
        }

        short readShort() {
            return in.getShort();
        }

        int readInt() {
            return in.getInt();
        }

        long readLong() {
            return in.getLong();
        }

        double readDouble() {
            return in.getDouble();
        }

        boolean readBoolean() {
            // Any nonzero byte reads as true; the writer only writes 1 or 0.
            return in.get() != 0;
        }

        byte[] readByteArray() {
            int length = in.getInt();
            // Any negative length, such as the -1 the writer stores for null, gives null; the 4
            // length bytes are consumed either way.
            if (length < 0) {
                return null;
            }
            byte[] b = new byte[length];
            // If the length is greater than the bytes left, this throws BufferUnderflowException.
            in.get(b);
            return b;
        }

        String readString() {
            byte[] b = readByteArray();
            // A null array, written for a null String, reads back as null.
            return b == null ? null : new String(b, Config.UTF_8);
        }

        Date readDate() {
            return new Date(in.getLong());
        }

        JsonObject readJsonObject() {
            // Expects a non-null JSON object string, as write(JsonObject) produces.
            return JsonParser.parseString(readString()).getAsJsonObject();
        }

        PrivTimestamp.Timestamp readTimestamp() {
            // The long epochLamport comes first, then the int client number, 12 bytes in total.
            long epochLamport = in.getLong();
            return new PrivTimestamp.Timestamp(epochLamport, in.getInt());
        }

        PrivUid.Dtuid readDtuid() {
            // A Dtuid read never gives null: the writer stores a null id as Dtuid.nullOne, so it
            // reads back as that all-zero id.
            return new PrivUid.Dtuid(readFixed());
        }

        PrivUid.Cuid readCuid() {
            return PrivUid.Cuid.fromBytes(readFixed());
        }

        /**
         * An ACE of a per-user or group ACL.
         */
        PrivKaleidoAce.Ace readAce() {
            // The permission code is one byte read before the timestamp; a code that
            // FullPermission does not know throws KaleidoRuntimeException.
            PrivPermission.FullPermission permission = PrivPermission.FullPermission.fromCode(in.get());
            return new PrivKaleidoAce.Ace(permission, readTimestamp());
        }

        /**
         * The ACE that applies to all users and all logged-in users.
         */
        PrivKaleidoAce.Ace readPublicAce() {
            // Only the six codes of PublicPermission are accepted, so a byte such as 1 or 3
            // throws.
            PublicPermission permission = PublicPermission.fromCode(in.get());
            return new PrivKaleidoAce.Ace(permission, readTimestamp());
        }

        private byte[] readFixed() {
            byte[] b = new byte[PrivUid.SIZE];
            in.get(b);
            return b;
        }
    }
}
