package com.naver.kaleido;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * The library's wire and storage encoding. Values are written one after another, big-endian and
 * with fixed widths, with no header or end marker; PrivDeserializer reads them back in the same
 * order. byte, short and int take 1, 2 and 4 bytes. byte[] and String carry an int length, -1 for
 * null.
 */
class PrivSerializer {
    static final class SerializerBuilder {
        /**
         * A new, empty serializer on every call.
         */
        static Serializer getDefault() {
            return new Serializer();
        }
    }

    /**
     * There is deliberately no write(Object): with one, an Integer or a Boolean would no longer
     * reach the typed overloads by unboxing.
     */
    static final class Serializer {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        void write(byte b) {
            try {
                out.writeByte(b);
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        void write(short s) {
            try {
                out.writeShort(s);
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        void write(int i) {
            try {
                out.writeInt(i);
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        void write(long l) {
            try {
                out.writeLong(l);
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        void write(double d) {
            try {
                out.writeDouble(d);
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        void write(boolean b) {
            write((byte) (b ? 1 : 0));
        }

        void write(byte[] b) {
            if (b == null) {
                write(-1);
                return;
            }
            write(b.length);
            bytes.write(b, 0, b.length);
        }

        void write(String s) {
            write(s == null ? null : s.getBytes(Config.UTF_8));
        }

        void write(Date date) {
            write(date.getTime());
        }

        void write(JsonObject json) {
            write(json.toString());
        }

        void write(PrivTimestamp.Timestamp ts) {
            write(ts.getEpochLamport());
            write(ts.getClientNum());
        }

        /**
         * Ids take their 16 bytes with no length; a null id is written as Dtuid.nullOne.
         */
        void write(PrivUid.Dtuid dtuid) {
            byte[] b = (dtuid == null ? PrivUid.Dtuid.nullOne : dtuid).toBytes();
            bytes.write(b, 0, b.length);
        }

        void write(PrivUid.Cuid cuid) {
            byte[] b = cuid.toBytes();
            bytes.write(b, 0, b.length);
        }

        /**
         * The code and the timestamp, the same shape as the ACL entries.
         */
        void write(PrivKaleidoAce.Ace ace) {
            write(ace.getCode());
            write(ace.getTimestamp());
        }

        byte[] finish() {
            return bytes.toByteArray();
        }
    }
}
