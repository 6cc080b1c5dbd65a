// Stand-in for the platform SDK's role report, filled by Gson from the game's JSON: the times
// that MainActivity converts.
package com.garvobex.onesdk.frame.eneity.onesdk;

/**
 * Only holds what Gson or a setter puts in, so a time missing from the JSON stays null.
 */
public class GameRoleInfo {
    private Long roleCTime;
    private Long registerTime;
    private Long roleLevelMTime;
    private String loginTime;
    private String lastLogoutTime;
    private String logoutTime;
    private String onlineTime;

    public Long getRoleCTime() {
        return roleCTime;
    }

    public void setRoleCTime(Long roleCTime) {
        this.roleCTime = roleCTime;
    }

    public Long getRegisterTime() {
        return registerTime;
    }

    public void setRegisterTime(Long registerTime) {
        this.registerTime = registerTime;
    }

    public Long getRoleLevelMTime() {
        return roleLevelMTime;
    }

    public void setRoleLevelMTime(Long roleLevelMTime) {
        this.roleLevelMTime = roleLevelMTime;
    }

    public String getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(String loginTime) {
        this.loginTime = loginTime;
    }

    public String getLastLogoutTime() {
        return lastLogoutTime;
    }

    public void setLastLogoutTime(String lastLogoutTime) {
        this.lastLogoutTime = lastLogoutTime;
    }

    public String getLogoutTime() {
        return logoutTime;
    }

    public void setLogoutTime(String logoutTime) {
        this.logoutTime = logoutTime;
    }

    public String getOnlineTime() {
        return onlineTime;
    }

    public void setOnlineTime(String onlineTime) {
        this.onlineTime = onlineTime;
    }
}
