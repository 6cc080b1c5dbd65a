/*
 * Lists the detailed internal lifecycle states of a data type, each with a byte code that fromCode
 * maps back. getDataState folds these into the smaller DataTypeState set, hiding the intermediate
 * states, and isSyncable says whether the state takes part in syncing.
 */
package com.naver.kaleido;

/**
 * Internal, detailed DataTypeState.
 */
enum FullDataState {
    ATTACHING((byte) 0),
    LOCALLY_STORED((byte) 1),
    LOCAL_DELETING((byte) 2),
    ATTACHING_OR_CREATING((byte) 4),
    ATTACHED((byte) 11),
    DETACHING((byte) 12),
    DELETING((byte) 13),
    MEMORY_ONLY((byte) 21),
    UNLOADED((byte) 22);

    private final byte code;

    private FullDataState(byte code) {
        this.code = code;
    }

    /**
     * Searches values() linearly. The codes are not contiguous, so a gap such as 3 throws.
     */
    public static FullDataState fromCode(int code) {
        for (FullDataState state : values()) {
            if (state.code == code) return state;
        }
        throw new KaleidoRuntimeException("Invalid data state code");
    }

    public byte getCode() {
        return code;
    }

    public DataTypeState getDataState() {
        switch (this) {
            case ATTACHING:
            case ATTACHING_OR_CREATING:
                return DataTypeState.ATTACHING;
            case LOCALLY_STORED:
                return DataTypeState.LOCALLY_STORED;
            case LOCAL_DELETING:
                //For the intermediate state, we use MEMORY_ONLY state.
                return DataTypeState.MEMORY_ONLY;
            case ATTACHED:
            case DELETING:
                // For the intermediate DELETING state, we hide the state and use ATTACHED state.
                return DataTypeState.ATTACHED;
            case DETACHING:
                //For the intermediate state, we use MEMORY_ONLY state.
                return DataTypeState.MEMORY_ONLY;
            case MEMORY_ONLY:
                return DataTypeState.MEMORY_ONLY;
            case UNLOADED:
                return DataTypeState.UNLOADED;
        }
        // Every constant is handled by a case above, and this return only satisfies the compiler.
        return DataTypeState.MEMORY_ONLY;
    }

    public boolean isSyncable() {
        // LOCAL_DELETING and DETACHING report MEMORY_ONLY through getDataState, yet they still
        // count as syncable here.
        return this != MEMORY_ONLY && this != UNLOADED;
    }
}
