package com.naver.kaleido;

/**
 * The state of a data type as the app sees it; FullDataState maps the internal states onto these.
 */
public enum DataTypeState {
    ATTACHING,
    LOCALLY_STORED,
    ATTACHED,
    MEMORY_ONLY,
    UNLOADED
}
