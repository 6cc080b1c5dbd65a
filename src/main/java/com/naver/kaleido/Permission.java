package com.naver.kaleido;

/**
 * What a permitted user may do with a data type. Having no permission is the user's absence from
 * the ACL.
 */
public enum Permission {
    READ,
    READ_WRITE
}
