/*
 * Holds one product's intro resources: title, image and description resource ids plus an optional
 * subtitle. Every id starts at -1, and IntroFragment treats any id not above zero as absent, so
 * the shorter constructors leave the omitted parts unused. The class has no setters, so values are
 * fixed at construction.
 */
package com.motorola.modservice.ui.intro;

public class ProductInfo {

    private int imageResId = -1;
    private int titleResId = -1;
    private int descriptionResId = -1;
    private String subtitle = null;

    public ProductInfo() {
    }

    public ProductInfo(int titleResId) {
        this.titleResId = titleResId;
    }

    public ProductInfo(int titleResId, int imageResId, int descriptionResId) {
        this.titleResId = titleResId;
        this.imageResId = imageResId;
        this.descriptionResId = descriptionResId;
    }

    public ProductInfo(int titleResId, int imageResId, int descriptionResId, String subtitle) {
        this.titleResId = titleResId;
        this.imageResId = imageResId;
        this.descriptionResId = descriptionResId;
        this.subtitle = subtitle;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getImageResId() {
        return imageResId;
    }

    public int getDescriptionResId() {
        return descriptionResId;
    }
}
