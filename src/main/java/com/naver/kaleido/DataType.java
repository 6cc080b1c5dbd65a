/*
 * The kinds of replicated data type; KaleidoHashMap's attach is checked against HASHMAP.
 */
package com.naver.kaleido;

public enum DataType {
    INTCNT,
    REALCNT,
    VARIABLE,
    ARRAY,
    HASHMAP,
    LINKEDLIST
}
