package com.naver.kaleido;

/**
 * Operations other clients made on a data type, given to DataHandler.onRemoteOperations with a
 * replayer over them.
 */
public final class OnRemote<T extends KaleidoDataType> {
    private final T data;
    private final Replayer<T> replayer;

    private OnRemote(T data, Replayer<T> replayer) {
        this.data = data;
        this.replayer = replayer;
    }

    @SuppressWarnings("unchecked")
    static <T extends KaleidoDataType> OnRemote<T> create(Replayer<? extends KaleidoDataType> replayer,
            KaleidoDataType data, Class<T> cls) {
        return new OnRemote<T>(cls.cast(data), (Replayer<T>) replayer);
    }

    public T getData() {
        return data;
    }

    public Replayer<T> getReplayer() {
        return replayer;
    }
}
