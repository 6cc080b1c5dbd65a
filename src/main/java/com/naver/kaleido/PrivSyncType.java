package com.naver.kaleido;

class PrivSyncType {
    /**
     * How a client syncs; the byte is sent to the server as the sync type.
     */
    enum SyncType {
        MANUAL((byte) 1),
        REALTIME((byte) 2);

        private final byte type;

        SyncType(byte type) {
            this.type = type;
        }

        byte type() {
            return type;
        }
    }
}
