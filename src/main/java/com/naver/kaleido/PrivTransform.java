package com.naver.kaleido;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This has internal operation methods for processing data type conversions by hand.
 */
class PrivTransform {

    public static final class Transform{
        /**
         * Int to byte array
         * @param i int value
         * @return byte[] byte array from i
         */
        public static byte[] intToBytes(int i) {
            return intToBytes(i, new byte[4], 0);
        }

        /**
         * Int to byte array
         * @param i int value
         * @param buf byte array for writing
         * @param off offset for buf
         * @return byte[] byte array from i and buf
         */
        public static byte[] intToBytes(int i, byte[] buf, int off) {
            // A null or too short buffer is returned unchanged, with nothing written and no
            // exception.
            if (buf == null || buf.length < off+4) return buf;
            buf[off] = (byte) (i >>> 24 & 0xff);
            buf[off+1] = (byte) (i >>> 16 & 0xff);
            buf[off+2] = (byte) (i >>> 8 & 0xff);
            buf[off+3] = (byte) (i & 0xff);
            return buf;
        }

        /**
         * Byte array to int.
         * Converting byte array to int requires casting to int.
         * @param buf byte array to read from
         * @return int int value from buf
         */
        public static int bytesToInt(byte[] buf) {
            return bytesToInt(buf, 0);
        }

        /**
         * Byte array to int.
         * Converting byte array to int requires casting to int.
         * @param buf byte array to read from
         * @param off offset for buf
         * @return int int value from buf and off
         */
        public static int bytesToInt(byte[] buf, int off) {
            // Returns 0 for a null or too short buffer, which cannot be told apart from a stored
            // 0.
            if (buf == null || buf.length < off+4) return 0;
            return ((buf[off] & 0xFF) << 24) + ((buf[off+1] & 0xFF) << 16) + ((buf[off+2] & 0xFF) << 8) + (buf[off+3] & 0xFF);
        }

        /**
         * Short to byte array
         * @param i short number
         * @return byte[] byte array from short
         */
        public static byte[] shortToBytes(short i) {
            //big-endian
            return new byte[]{
                    (byte) (i >> 8),
                    (byte) i
            };
        }

        /**
         * byte array to short
         * @param buf byte array to read from
         * @return short short value from buf
         */
        public static short bytesToShort(byte[] buf) {
            return bytesToShort(buf, 0);
        }

        /**
         * byte array to short
         * @param buf byte array to read from
         * @param off offset for buf
         * @return short short value from buf and off
         */
        public static short bytesToShort(byte[] buf, int off) {
            if (buf == null || buf.length < off+2) return 0;
            // The high byte shifted into the sign bit gives negatives, e.g. {0xFF, 0xFE} gives -2.
            return (short) ((short) ((buf[off] & 0xFF) << 8) + (short) (buf[off+1] & 0xFF));
        }

        /**
         * Long to byte array
         * @param i long value
         * @return byte[] byte array from long
         */
        public static byte[] longToBytes(long i) {
            //big-endian
            return new byte[]{
                    (byte) (i >> 56),
                    (byte) (i >> 48),
                    (byte) (i >> 40),
                    (byte) (i >> 32),
                    (byte) (i >> 24),
                    (byte) (i >> 16),
                    (byte) (i >> 8),
                    (byte) i
            };
        }

        /**
         * byte array to long
         * @param buf byte array to read from
         * @return long value from buf
         */
        public static long bytesToLong(byte[] buf) {
            return bytesToLong(buf, 0);
        }

        /**
         * byte array to long
         * @param buf byte array to read from
         * @param off offset for buf
         * @return long value from buf and off
         */
        public static long bytesToLong(byte[] buf, int off) {
            if (buf == null || buf.length < off+8) return 0;
            // The shifted bytes never overlap, so the sum equals a bitwise OR of big-endian bytes.
            return ((long) (buf[off] & 0xFF) << 56) + ((long) (buf[off+1] & 0xFF) << 48) + ((long) (buf[off+2] & 0xFF) << 40) + ((long) (buf[off+3] & 0xFF) << 32) + ((long) (buf[off+4] & 0xFF) << 24) + ((long) (buf[off+5] & 0xFF) << 16) + ((long) (buf[off+6] & 0xFF) << 8) + ((long) (buf[off+7] & 0xFF));
        }

        /**
         * float to byte array
         * @param f float value
         * @return byte[] byte array from float
         */
        public static byte[] floatToBytes(float f) {
            return intToBytes(Float.floatToIntBits(f));
        }

        /**
         * byte array to float
         * @param buf byte array to read from
         * float : in binary, [sign(1)]-[exponent(8)]-[mantissa(23)}
         * @return float value from buf
         */
        public static float bytesToFloat(byte[] buf) {
            // ByteBuffer reads big-endian, matching floatToBytes. Unlike bytesToInt, a short
            // buffer throws instead of returning 0.
            return ByteBuffer.wrap(buf).getFloat();
        }

        /**
         * double to byte array
         * @param d double value
         * @return byte[] byte array from double
         */
        public static byte[] doubleToBytes(double d) {
            return longToBytes(Double.doubleToLongBits(d));
        }

        /**
         * byte array to double
         * @param buf byte array to read from
         * double : in binary, [sign(1)]-[exponent(11)]-[mantissa(52)}
         * @return double value from buf
         */
        public static double bytesToDouble(byte[] buf) {
            // Big-endian, matching doubleToBytes. A buffer under 8 bytes throws instead of
            // returning 0.
            return ByteBuffer.wrap(buf).getDouble();
        }

        /**
         * interpret bytes size for human case
         * @param bytes long value
         * @param si true for SI units (1000), false for binary units (1024)
         * @return String interpreting bytes
         */
        public static String humanReadableByteCount(long bytes, boolean si) {
            int unit = si ? 1000 : 1024;
            // Values below one unit, negatives included, print as plain bytes, e.g. 999 gives
            // "999B".
            if (bytes < unit) return bytes + "B";
            // For example 1536 with binary units gives exp 1 and "1.5 KiB", and 1500 with SI gives
            // "1.5 kB". Long.MAX_VALUE reaches exp 6, the last prefix letter.
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
            // Formats with the default locale, so the decimal separator can differ between
            // machines.
            return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }

        /**
         * hash function without any salt
         * @param input String will be hashed by SHA256
         * @return String after hashed by SHA256
         */
        public static String sha256(String input) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(input.getBytes(Config.UTF_8));
                byte[] bytes = digest.digest();
                StringBuilder builder = new StringBuilder();
                for (byte b : bytes) {
                    // Pads single hex digits with a zero so the result is always 64 lowercase hex
                    // characters.
                    String hex = Integer.toHexString(b & 0xFF);
                    if (hex.length() == 1) builder.append('0');
                    builder.append(hex);
                }
                return builder.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // Reached only when the SHA-256 algorithm is unavailable.
            return null;
        }
    }

}
