/*
 * Display data for one grid cell: image and title resource ids, optional icon text and title text,
 * a flag choosing text or image, a selection flag, and background and tint ids.
 */
package com.alrenia.bean;

public class GridItem
{
    private int iconID;
    private int titleID;
    private String titleText;
    private boolean showIconText;
    private String iconText;
    private boolean isSelected;
    /**
     * Starts at -1 rather than Java's default of 0, as does tintID below.
     */
    private int backgroundID = -1;
    private int tintID = -1;


    /**
     * Leaves iconText null, and GridAdapter shows null as empty text.
     */
    public GridItem(int iconId, int titleId, boolean showIconText) {
        this.iconID = iconId;
        this.titleID = titleId;
        this.showIconText = showIconText;
    }
    /**
     * Same as the three-argument constructor, but also stores the text that GridAdapter shows when
     * showIconText is true.
     */
    public GridItem(String iconText, int iconId, int titleId, boolean showIconText) {
        this.iconText = iconText;
        this.iconID =  iconId;
        this.titleID = titleId;
        this.showIconText = showIconText;
    }
    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public String getIconText() {
        return iconText;
    }

    public void setIconText(String iconText) {
        this.iconText = iconText;
    }

    public int getIconID() {
        return iconID;
    }

    public void setIconID(int iconID) {
        this.iconID = iconID;
    }

    public boolean isShowIconText() {
        return showIconText;
    }

    public void setShowIconText(boolean showIconText) {
        this.showIconText = showIconText;
    }

    public int getTitleID() {
        return titleID;
    }

    public void setTitleID(int titleID) {
        this.titleID = titleID;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * GridAdapter.cancelAllSelect sets this to false on every item in its list.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public int getBackgroundID() {
        return backgroundID;
    }

    public void setBackgroundID(int backgroundID) {
        this.backgroundID = backgroundID;
    }

    public int getTintID() {
        return tintID;
    }

    public void setTintID(int tintID) {
        this.tintID = tintID;
    }
}
