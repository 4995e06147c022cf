/*
 * Data holder for one list row, holding a title, an icon resource and a few flags. Each
 * constructor fills a different subset: an icon row, a section header, an icon row with a delete
 * flag, or a bare id. Fields that a constructor does not set keep Java defaults (null, 0, false).
 */
package com.binaryfork.pushtime;

/**
 * Row of the drawer, the pickers and the hot spinner. The id is 0 unless given: a category id, or
 * the colour of a colour row.
 */
public class IconTitleItem {
    private String title;
    private int iconRes;
    private int id;
    private boolean isColorCategory;
    public boolean isSectionTitle;
    public boolean deleteIcon;
    public String time;

    public IconTitleItem(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    /**
     * A section header has no icon, so iconRes stays 0.
     */
    public IconTitleItem(String title, boolean isSectionTitle) {
        this.title = title;
        this.isSectionTitle = isSectionTitle;
    }

    public IconTitleItem(String title, int iconRes, boolean deleteIcon) {
        this(title, iconRes);
        this.deleteIcon = deleteIcon;
    }

    /**
     * A row built only from an id has a null title and a 0 icon.
     */
    public IconTitleItem(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public int getId() {
        return id;
    }

    public boolean isColorCategory() {
        return isColorCategory;
    }

    public void setIsColorCategory(boolean isColorCategory) {
        this.isColorCategory = isColorCategory;
    }
}
