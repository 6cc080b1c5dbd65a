// Stand-in for the platform SDK's login result.
package com.garvobex.onesdk.frame.eneity.onesdk;

public class LoginReusltInfo {
    public String btSessionId;
    public String platfromId;
    public String desc;
}
