// Stand-in for the social SDK (share platforms and the forum). No share platform is here, so a
// share answers onShareError; the forum inits and opens without a server. Calls are recorded in
// CALLS; requestScreenShots plays the forum asking the game for a screenshot.
package com.garvobex.ubsdk.social;

import android.app.Activity;

import com.garvobex.seasdk.btcore.common.share.ShareObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocialManager {
    /** Each call as {name, arguments...}. */
    public static final List<Object[]> CALLS = new CopyOnWriteArrayList<>();
    private static final SocialManager INSTANCE = new SocialManager();

    private ShareListener shareListener;
    private ForumListener forumListener;

    public static SocialManager getInstance() {
        return INSTANCE;
    }

    public void setShareListener(ShareListener listener) {
        shareListener = listener;
    }

    public void share(Activity activity, ShareObject shareObject) {
        CALLS.add(new Object[] {"share", shareObject});
        if (shareListener != null) {
            shareListener.onShareError(shareObject.getSharePlatform());
        }
    }

    public void initForum(Activity activity, ForumListener listener) {
        CALLS.add(new Object[] {"initForum"});
        forumListener = listener;
        listener.onInit(true);
    }

    public void openForum(Activity activity) {
        CALLS.add(new Object[] {"openForum"});
    }

    public void forumImageWrite(Activity activity, String path) {
        CALLS.add(new Object[] {"forumImageWrite", path});
    }

    public void requestScreenShots() {
        if (forumListener != null) {
            forumListener.onStartScreenShots();
        }
    }
}
