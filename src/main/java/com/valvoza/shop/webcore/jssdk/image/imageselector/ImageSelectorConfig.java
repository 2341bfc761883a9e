package com.valvoza.shop.webcore.jssdk.image.imageselector;

import java.util.List;

/**
 * How the selector screen looks and what it may pick; made with its Builder.
 */
public class ImageSelectorConfig {
    final ImageSelectorLoader loader;
    final int btnBgColor;
    final int titleColor;
    final int titleBgColor;
    final int statusBarColor;
    final int maxCount;
    final List<String> pathList;
    final String filePath;
    final boolean showCamera;
    final int requestCode;

    private ImageSelectorConfig(Builder builder) {
        loader = builder.loader;
        btnBgColor = builder.btnBgColor;
        titleColor = builder.titleColor;
        titleBgColor = builder.titleBgColor;
        statusBarColor = builder.statusBarColor;
        maxCount = builder.maxCount;
        pathList = builder.pathList;
        filePath = builder.filePath;
        showCamera = builder.showCamera;
        requestCode = builder.requestCode;
    }

    public static class Builder {
        private final ImageSelectorLoader loader;
        private int btnBgColor;
        private int titleColor;
        private int titleBgColor;
        private int statusBarColor;
        private int maxCount;
        private List<String> pathList;
        private String filePath;
        private boolean showCamera;
        private int requestCode;

        public Builder(ImageSelectorLoader loader) {
            this.loader = loader;
        }

        public Builder btnBgColor(int color) {
            btnBgColor = color;
            return this;
        }

        public Builder titleColor(int color) {
            titleColor = color;
            return this;
        }

        public Builder titleBgColor(int color) {
            titleBgColor = color;
            return this;
        }

        public Builder statusBarColor(int color) {
            statusBarColor = color;
            return this;
        }

        public Builder maxCount(int count) {
            maxCount = count;
            return this;
        }

        /**
         * The images already picked when the screen opens.
         */
        public Builder pathList(List<String> paths) {
            pathList = paths;
            return this;
        }

        /**
         * Where camera photos go, under external storage.
         */
        public Builder filePath(String path) {
            filePath = path;
            return this;
        }

        public Builder showCamera() {
            showCamera = true;
            return this;
        }

        public Builder requestCode(int code) {
            requestCode = code;
            return this;
        }

        public ImageSelectorConfig build() {
            return new ImageSelectorConfig(this);
        }
    }
}
