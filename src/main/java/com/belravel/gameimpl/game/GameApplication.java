package com.belravel.gameimpl.game;

import android.content.Context;

import com.garvobex.seasdk.btcore.app.BaseSdkApplication;

/**
 * The game's Application. BaseSdkApplication does the start; the two hooks are where the game's
 * own SDK setup goes, and this game needs none.
 */
public class GameApplication extends BaseSdkApplication {

    @Override
    public void attachBaseSdkContext(Context base) {
    }

    @Override
    public void onSdkCreate() {
    }
}
