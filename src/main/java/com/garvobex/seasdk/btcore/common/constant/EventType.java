package com.garvobex.seasdk.btcore.common.constant;

public enum EventType {
    /** Asks BTPermissionChecker to check the force-agree permissions. */
    CHECK_PERMISSIONS,
    /** The answer: the permissions and their grant results. */
    CHECK_PERMISSIONS_RES
}
