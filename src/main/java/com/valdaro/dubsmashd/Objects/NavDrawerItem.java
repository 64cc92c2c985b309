package com.valdaro.dubsmashd.Objects;

/**
 * One row of the navigation drawer: a title, an icon and a colour resource.
 */
public class NavDrawerItem {

    private String title;
    private int icon, color;

    public NavDrawerItem(String title, int icon, int color) {
        this.title = title;
        this.icon = icon;
        this.color = color;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getColor() {
        return color;
    }
}
