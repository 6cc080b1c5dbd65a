/*
 * Holds the values of one share request, set through the nested Builder. Only the platform has a
 * getter here, and any field the builder never sets stays null.
 */
package com.garvobex.seasdk.btcore.common.share;

import java.util.Map;

/**
 * What the game shares: the platform, a link, a template, an image and extra values.
 */
public class ShareObject {
    private String sharePlatform;
    private String shareUrl;
    private String templateId;
    private String imgPath;
    /**
     * The builder stores the caller's map reference itself, so later changes to that map show
     * through this object.
     */
    private Map<String, String> extra;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSharePlatform() {
        return sharePlatform;
    }

    /**
     * Writes into the single ShareObject created with the builder, and build hands back that same
     * instance. Setter calls made after build still change the returned object, and a second build
     * returns the same object.
     */
    public static class Builder {
        private final ShareObject shareObject = new ShareObject();

        public Builder sharePlatform(String sharePlatform) {
            shareObject.sharePlatform = sharePlatform;
            return this;
        }

        public Builder shareUrl(String shareUrl) {
            shareObject.shareUrl = shareUrl;
            return this;
        }

        public Builder templateId(String templateId) {
            shareObject.templateId = templateId;
            return this;
        }

        public Builder imgPath(String imgPath) {
            shareObject.imgPath = imgPath;
            return this;
        }

        public Builder extra(Map<String, String> extra) {
            shareObject.extra = extra;
            return this;
        }

        public ShareObject build() {
            return shareObject;
        }
    }
}
