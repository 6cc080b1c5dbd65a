// Stand-in for the social SDK's share result listener.
package com.garvobex.ubsdk.social;

public interface ShareListener {
    void onShareSuccess(String platform);

    void onShareCancel(String platform);

    void onShareError(String platform);
}
