package com.naver.kaleido;

/**
 * The key class, value class and size a data type was made with; each may be null.
 */
public interface DataTypeSpec {
    Class<?> getKeyClass();

    Class<?> getValueClass();

    Integer getSize();
}
