/*
 * Holds shared constants with no behavior: integer codes for web error handling, string flags
 * naming login and payment types, and string keys for stored login and guest data.
 */
package com.garvobex.seasdk.btcore.common.constant;

public class CommonConfig {

    /**
     * The three web error codes are the distinct values 1 to 3.
     */
    public static final int WEB_ERROR_TOREFRESHPAGE = 1;
    public static final int WEB_ERROR_TOCLOSEPAGE = 2;
    public static final int WEB_ERROR_SHOWDIALOG = 3;

    public static final String LOGIN_FLAG_FB = "FB";
    public static final String LOGIN_FLAG_GP = "GP";
    public static final String LOGIN_FLAG_GUEST = "GUEST";
    public static final String LOGIN_FLAG_BT = "BT";
    public static final String LOGIN_FLAG_KK = "KK";

    /**
     * Unlike the uppercase login flags, the payment flags are lowercase words.
     */
    public static final String PAY_FLAG_GP = "googlepay";
    public static final String PAY_FLAG_ONE = "onestorepay";

    /**
     * Each key string equals its constant's name, so no two keys collide.
     */
    public static final String LOGIN_SP_ACCOUNT="LOGIN_SP_ACCOUNT";
    public static final String LOGIN_SP_PWD="LOGIN_SP_PWD";
    public static final String LOGIN_SP_RESULT="LOGIN_SP_RESULT";

    /**
     * Guest keys are separate from the regular account keys above.
     */
    public static final String LOGIN_SP_GUEST_ACCOUNT="LOGIN_SP_GUEST_ACCOUNT";
    public static final String LOGIN_SP_GUEST_IDENTITY="LOGIN_SP_GUEST_IDENTITY";

    public static final String LOGIN_SP_GUEST_BIND_ACCOUNT="LOGIN_SP_GUEST_BIND_ACCOUNT";
    public static final String LOGIN_SP_GUEST_BIND_PWD="LOGIN_SP_GUEST_BIND_PWD";
    public static final String LOGIN_SP_GUEST_BIND_IDENTITY="LOGIN_SP_GUEST_BIND_IDENTITY";

}
