// Stand-in for the social SDK's forum listener.
package com.garvobex.ubsdk.social;

public interface ForumListener {
    void onInit(boolean isSuccess);

    void onStartScreenShots();
}
