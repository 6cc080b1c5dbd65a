package com.naver.kaleido;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Iterates over the states of a data type, one operation further at each step.
 */
public interface Replayer<T extends KaleidoDataType> extends Iterable<T> {
    int size();

    List<JsonObject> getOperations();
}
