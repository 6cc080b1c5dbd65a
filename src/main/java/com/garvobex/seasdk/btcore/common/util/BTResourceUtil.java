package com.garvobex.seasdk.btcore.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

/**
 * Resources looked up by name, so the SDK code needs no R class of the game. The one-argument
 * forms use the context kept by ContextUtil.
 */
public class BTResourceUtil {

    /**
     * Applies the locale (the default one when null) to the context's own resources, so a caller
     * that ignores the result still gets it, and returns the context.
     */
    public static Context changeLocale(Context ctx, Locale locale) {
        Resources resources = ctx.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale == null ? Locale.getDefault() : locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return ctx;
    }

    /**
     * 0 when the game has no integer of that name.
     */
    public static int findIntegerByName(Context ctx, String name) {
        int id = ctx.getResources().getIdentifier(name, "integer", ctx.getPackageName());
        return id == 0 ? 0 : ctx.getResources().getInteger(id);
    }

    public static int findIntegerByName(String name) {
        return findIntegerByName(ContextUtil.getContext(), name);
    }

    /**
     * "" when the game has no string of that name.
     */
    public static String findStringByName(Context ctx, String name) {
        int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
        return id == 0 ? "" : ctx.getResources().getString(id);
    }

    public static String findStringByName(String name) {
        return findStringByName(ContextUtil.getContext(), name);
    }

    public static int findStringIdByName(String name) {
        Context ctx = ContextUtil.getContext();
        return ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
    }

    /**
     * The application's meta-data value as text, or null when it is missing. A number declared in
     * the manifest is stored as an Integer, so it is read with get, not getString.
     */
    public static String getApplicationMetaData(String key) {
        Context ctx = ContextUtil.getContext();
        try {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
