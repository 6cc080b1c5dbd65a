package com.naver.kaleido;

/**
 * A state change of a data type, given to DataHandler.onStateChanged.
 */
public final class OnState<T extends KaleidoDataType> {
    public enum Code {
        OK_ATTACH,
        OK_DETACH,
        OK_DELETE,
        OK_LOAD,
        ERR_ATTACH_FAIL,
        ERR_CREATE_KEY_CONFLICT,
        ERR_DELETED_UNTRACEABLY,
        ERR_MEMORY_ONLY_BY_SYNC_CORRUPTION,
        ERR_NO_PROPER_AUTHORITY,
        ERR_OPERATION_SIZE_LIMIT_EXCEEDED,
        ERR_CAPACITY_OVERFLOW,
        ERR_DISK_EXCEPTION
    }

    private final T data;
    private final Code code;
    private final Object detail;

    private OnState(T data, Code code, Object detail) {
        this.data = data;
        this.code = code;
        this.detail = detail;
    }

    static <T extends KaleidoDataType> OnState<T> create(KaleidoDataType data, Code code, Class<T> cls) {
        return create(data, code, null, cls);
    }

    /**
     * The detail is a message, the key of the data type, or the capacity limit.
     */
    static <T extends KaleidoDataType> OnState<T> create(KaleidoDataType data, Code code, Object detail, Class<T> cls) {
        return new OnState<T>(cls.cast(data), code, detail);
    }

    public T getData() {
        return data;
    }

    public Code getCode() {
        return code;
    }

    /**
     * The detail as text, or null when there is none.
     */
    public String getMessage() {
        return detail == null ? null : detail.toString();
    }

    @Override
    public String toString() {
        return code + (detail == null ? "" : " (" + detail + ")");
    }
}
