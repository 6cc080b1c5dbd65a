/*
 * Registers each operation kind with a byte code and the class that implements it, and looks kinds
 * up by code. Codes are grouped by decimal tens: values below 10 are meta operations, and dividing
 * a code by 10 gives its group, matching the section comments. fromCode throws on an unknown code,
 * while getType and getClass return null for it.
 */
package com.naver.kaleido;

class PrivOperationType {
    public static enum OperationType {
        // 0x: Meta
        CREATE((byte)0x01, PrivOperations.CreateOperation.class),
        DELETE((byte)0x02, PrivOperations.DeleteOperation.class),
        ERROR((byte)0x03, PrivOperations.ErrorOperation.class),
        SNAPSHOT((byte)0x04, PrivOperations.SnapshotOperation.class),
        PROPERTY((byte)0x05, PrivOperations.PropertyOperation.class),
        OPQUEUEPACK((byte)0x06, PrivOperations.OpQueuePackOperation.class),

        // 1x: IntCnt
        INTCNT_INC((byte)0x0B, KaleidoIntCnt.IncOperation.class),

        // 2x: RealCnt
        REALCNT_INC((byte)0x15, KaleidoRealCnt.IncOperation.class),

        // 3x: Map
        HASHMAP_PUT((byte)0x1F, KaleidoHashMap.PutOperation.class),
        HASHMAP_REMOVE((byte)0x20, KaleidoHashMap.RemoveOperation.class),
        HASHMAP_MPUT((byte)0x21, KaleidoHashMap.MPutOperation.class),
        HASHMAP_MREMOVE((byte)0x22, KaleidoHashMap.MRemoveOperation.class),

        // 5x: List
        LIST_ADD((byte)0x33, KaleidoLinkedList.AddOperation.class),
        LIST_REMOVE((byte)0x34, KaleidoLinkedList.RemoveOperation.class),
        LIST_SET((byte)0x35, KaleidoLinkedList.SetOperation.class),
        LIST_MADD((byte)0x36, KaleidoLinkedList.MAddOperation.class),
        LIST_MREMOVE((byte)0x37, KaleidoLinkedList.MRemoveOperation.class),

        // 6x: Variable
        VARIABLE_SET((byte)0x3D, KaleidoVariable.SetOperation.class),

        // 7x: Array
        ARRAY_SET((byte)0x47, KaleidoArray.SetOperation.class),
        ARRAY_MSET((byte)0x48, KaleidoArray.MSetOperation.class);

        /**
         * Decimal group width; both isMeta and getGroupCode depend on it.
         */
        private static int META_MAX = 10;

        private byte code;
        private Class<? extends PrivOperations.Operation> clazz;

        OperationType(byte code, Class<? extends PrivOperations.Operation> clazz) {
            this.code = code;
            this.clazz = clazz;
        }

        /**
         * Performs a linear scan over all constants; unlike getType, an unmatched code raises
         * KaleidoRuntimeException instead of returning null.
         */
        static public OperationType fromCode(int code) {
            for (OperationType type : OperationType.values()) {
                if (code == type.getCode()) {
                    return type;
                }
            }
            throw new KaleidoRuntimeException("There is no OperationType such that number " + code);
        }

        /**
         * Returns the implementing class for a code, or null when no constant uses that code.
         */
        static public Class<? extends PrivOperations.Operation> getClass(byte num) {
            for (OperationType type : OperationType.values()) {
                if (type.getCode() == num) {
                    return type.getClazz();
                }
            }
            return null;
        }

        static public OperationType getType(byte num) {
            for(OperationType type : OperationType.values()) {
                if(type.getCode() == num) {
                    return type;
                }
            }
            return null;
        }

        public boolean isMeta() {
            // 해당 OperationType ID 값이 10 보다 작으면 Meta Command이다.
            return code < META_MAX;
        }

        /**
         * Integer division by 10: HASHMAP_PUT, 0x1F = 31, gives group 3, and LIST_ADD, 0x33 = 51,
         * gives group 5, while meta codes give group 0.
         */
        public int getGroupCode() {
            return code / META_MAX;
        }

        public byte getCode() {
            return code;
        }

        public Class<? extends PrivOperations.Operation> getClazz() {
            return clazz;
        }
    }
}
