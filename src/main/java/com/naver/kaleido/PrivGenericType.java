package com.naver.kaleido;

import com.google.gson.JsonObject;

import java.util.Date;

class PrivGenericType {
    /**
     * The value types the codec knows, each with its one-byte code. Every class it does not name
     * maps to JSON, since GenericUtil stores such values as a JsonObject.
     */
    public enum FullGenericType {
        NULL((byte) 0, null),
        BOOLEAN((byte) 1, Boolean.class),
        INTEGER((byte) 2, Integer.class),
        LONG((byte) 3, Long.class),
        DOUBLE((byte) 4, Double.class),
        STRING((byte) 5, String.class),
        BYTES((byte) 6, byte[].class),
        DATE((byte) 7, Date.class),
        JSON((byte) 8, JsonObject.class),
        OBJECT((byte) 9, Object.class);

        public final byte code;
        public final Class<?> clazz;

        FullGenericType(byte code, Class<?> clazz) {
            this.code = code;
            this.clazz = clazz;
        }

        public static FullGenericType fromCode(byte code) {
            for (FullGenericType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            throw new KaleidoRuntimeException("There is no FullGenericType such that code " + code);
        }

        /**
         * null gives NULL and Object gives OBJECT; a class and its subclasses give the type that
         * names it, and any other class gives JSON.
         */
        public static FullGenericType fromClass(Class<?> c) {
            if (c == null) {
                return NULL;
            }
            if (c == Object.class) {
                return OBJECT;
            }
            for (FullGenericType type : values()) {
                if (type.clazz != null && type != OBJECT && type.clazz.isAssignableFrom(c)) {
                    return type;
                }
            }
            return JSON;
        }
    }
}
