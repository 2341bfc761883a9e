/*
 * Collects the selector screen's settings through a chained Builder. The Builder creates the
 * config when it is constructed, each setter writes one field and returns the builder, and build
 * hands back that same object. Calling build twice therefore returns one shared instance, and
 * setting fields after build changes a config that is already in use. The fields are
 * package-private and have no getters.
 */
package com.valvoza.shop.webcore.jssdk.image.imageselector;

import java.util.List;

/**
 * How the selector screen looks and what it may pick; made with its Builder.
 */
public class ImageSelectorConfig {
    ImageSelectorLoader loader;
    int btnBgColor;
    int titleColor;
    int titleBgColor;
    int statusBarColor;
    /**
     * Stays 0 when maxCount is never called.
     */
    int maxCount;
    List<String> pathList;
    String filePath;
    /**
     * Starts false; only showCamera() sets it, and nothing turns it back off.
     */
    boolean showCamera;
    int requestCode;

    /**
     * Private, so the Builder is the only way to get an instance.
     */
    private ImageSelectorConfig() {
    }

    public static class Builder {
        private final ImageSelectorConfig config = new ImageSelectorConfig();

        public Builder(ImageSelectorLoader loader) {
            config.loader = loader;
        }

        public Builder btnBgColor(int color) {
            config.btnBgColor = color;
            return this;
        }

        public Builder titleColor(int color) {
            config.titleColor = color;
            return this;
        }

        public Builder titleBgColor(int color) {
            config.titleBgColor = color;
            return this;
        }

        public Builder statusBarColor(int color) {
            config.statusBarColor = color;
            return this;
        }

        public Builder maxCount(int count) {
            config.maxCount = count;
            return this;
        }

        /**
         * The images already picked when the screen opens.
         */
        public Builder pathList(List<String> paths) {
            config.pathList = paths;
            return this;
        }

        /**
         * Where camera photos go, under external storage.
         */
        public Builder filePath(String path) {
            config.filePath = path;
            return this;
        }

        public Builder showCamera() {
            config.showCamera = true;
            return this;
        }

        public Builder requestCode(int code) {
            config.requestCode = code;
            return this;
        }

        public ImageSelectorConfig build() {
            // Returns the builder's own object, not a copy.
            return config;
        }
    }
}
