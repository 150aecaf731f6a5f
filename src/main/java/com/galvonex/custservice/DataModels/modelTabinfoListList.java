/*
 * Describes one entry of the list held by modelTabinfoList: title, content, colours, icons, header
 * options, rank, a start and end window in two forms, preload and visibility flags, and a
 * json-simple array of whitelisted URLs. Most members are plain accessors. The logic is in three
 * fallback getters: getIconFocus falls back to icon, and gettwStartTime and gettwEndTime fall back
 * to start and end. Several pairs of accessors reach the same field, so a value set through one is
 * seen through the other.
 */
package com.galvonex.custservice.DataModels;

import com.google.gson.annotations.SerializedName;

public class modelTabinfoListList {
    private String color;
    private String colorFocus;
    private String content;
    private String end;
    private String headerTitle;
    private String headerTitleColor;
    private String icon;
    private String iconFocus;
    private boolean isPreload;
    /**
     * Gson reads this from the isPreload_android key, and both isPreload() and isPreloadAndroid()
     * return it.
     */
    @SerializedName("isPreload_android")
    private boolean isPreloadAndroid;
    private boolean isShow;
    private boolean isShowHeader;
    private boolean isShowHeaderLeftButton;
    private boolean progress;
    private String rank;
    private String start;
    private String title;
    private String Id;
    /**
     * These four header fields start as empty strings, so their getters return "" rather than null
     * when nothing replaces them.
     */
    private String headerButtonImage = "";
    private String headerButtonUrl = "";
    private String headerLeftButtonImage = "";
    /**
     * Exposed through getHeaderBackgroundColor and setHeaderBackgroundColor, whose names differ
     * from the field, while key mapping follows the field name.
     */
    private String headerBgColor = "";
    private String twEndTime;
    private String twStartTime;
    /**
     * A json-simple array rather than a typed list, so elements come back as Object and need
     * casting.
     */
    private org.json.simple.JSONArray whitelistUrl;

    public String getColor() {
        return this.color;
    }

    public String getColorFocus() {
        return this.colorFocus;
    }

    public String getContent() {
        return this.content;
    }

    public String getEnd() {
        return this.end;
    }

    public String getHeaderBackgroundColor() {
        return this.headerBgColor;
    }

    public String getHeaderButtonImage() {
        return this.headerButtonImage;
    }

    public String getHeaderButtonUrl() {
        return this.headerButtonUrl;
    }

    public String getHeaderLeftButtonImage() {
        return this.headerLeftButtonImage;
    }

    public String getHeaderTitle() {
        return this.headerTitle;
    }

    public String getHeaderTitleColor() {
        return this.headerTitleColor;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getIconFocus() {
        // Falls back to icon only when iconFocus is null. Example: icon "a.png" with iconFocus
        // null returns "a.png", but an empty iconFocus is not null and is returned as it is.
        return this.iconFocus == null ? this.icon : this.iconFocus;
    }

    public String getId() {
        return this.Id;
    }

    public boolean getProgress() {
        return this.progress;
    }

    public String getRank() {
        return this.rank;
    }

    public String getStart() {
        return this.start;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * The capitalised getTwEndTime and getTwStartTime return the raw fields, null included, while
     * the lower-case gettw variants below substitute end and start.
     */
    public String getTwEndTime() {
        return this.twEndTime;
    }

    public String getTwStartTime() {
        return this.twStartTime;
    }

    public org.json.simple.JSONArray getWhitelistUrl() {
        return this.whitelistUrl;
    }

    /**
     * Example: end "X" with twEndTime null gives "X". Once settwEndTime or setTwEndTime stores a
     * value, that value wins.
     */
    public String gettwEndTime() {
        return this.twEndTime == null ? this.end : this.twEndTime;
    }

    /**
     * Same fallback as gettwEndTime, using start instead.
     */
    public String gettwStartTime() {
        return this.twStartTime == null ? this.start : this.twStartTime;
    }


    /**
     * Returns isPreloadAndroid, not the isPreload field, so setPreload does not change this
     * result.
     */
    public boolean isPreload() {
        return this.isPreloadAndroid;
    }

    public boolean isPreloadAndroid() {
        return this.isPreloadAndroid;
    }

    public boolean isShow() {
        return this.isShow;
    }

    public boolean isShowHeader() {
        return this.isShowHeader;
    }

    public boolean isShowHeaderLeftButton() {
        return this.isShowHeaderLeftButton;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setColorFocus(String colorFocus) {
        this.colorFocus = colorFocus;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setHeaderBackgroundColor(String headerBgColor) {
        this.headerBgColor = headerBgColor;
    }

    public void setHeaderButtonImage(String headerButtonImage) {
        this.headerButtonImage = headerButtonImage;
    }

    public void setHeaderButtonUrl(String headerButtonUrl) {
        this.headerButtonUrl = headerButtonUrl;
    }

    public void setHeaderLeftButtonImage(String headerLeftButtonImage) {
        this.headerLeftButtonImage = headerLeftButtonImage;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    public void setHeaderTitleColor(String headerTitleColor) {
        this.headerTitleColor = headerTitleColor;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setIconFocus(String iconFocus) {
        this.iconFocus = iconFocus;
    }

    /**
     * Writes the same field as setIconFocus.
     */
    public void setIconFocusn(String iconFocus) {
        this.iconFocus = iconFocus;
    }

    public void setId(String value) {
        this.Id = value;
    }

    public void setPreload(boolean isPreload) {
        this.isPreload = isPreload;
    }

    public void setPreloadAndroid(boolean isPreloadAndroid) {
        this.isPreloadAndroid = isPreloadAndroid;
    }

    public void setProgress(boolean progress) {
        this.progress = progress;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public void setShow(boolean isShow) {
        this.isShow = isShow;
    }

    public void setShowHeader(boolean isShowHeader) {
        this.isShowHeader = isShowHeader;
    }

    public void setShowHeaderLeftButton(boolean isShowHeaderLeftButton) {
        this.isShowHeaderLeftButton = isShowHeaderLeftButton;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * setTwEndTime and settwEndTime both write twEndTime, just as setTwStartTime and
     * settwStartTime both write twStartTime.
     */
    public void setTwEndTime(String twEndTime) {
        this.twEndTime = twEndTime;
    }

    public void setTwStartTime(String twStartTime) {
        this.twStartTime = twStartTime;
    }

    public void setWhitelistUrl(org.json.simple.JSONArray whitelistUrl) {
        this.whitelistUrl = whitelistUrl;
    }

    public void settwEndTime(String twEndTime) {
        this.twEndTime = twEndTime;
    }

    public void settwStartTime(String twStartTime) {
        this.twStartTime = twStartTime;
    }


}
