/*
 * Holds a reply in three levels. The outer envelope has AccountType, msg, result and status. A
 * DataBean holds an expire string, a total count and an item list. Each ItemsBean describes one
 * item with title, text, content, images, URL, tags, service IDs and several time strings. Gson
 * annotations map the capitalised item keys onto lower-case fields, while expire, items and
 * totalCount use their own names. isSuccess is the only logic, and it tolerates a missing result.
 */
package com.galvonex.custservice.DataModels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class modelSitecoreAnnouncement {
    @SerializedName("AccountType")
    private String accountType;
    /**
     * Stays null when the payload has no data object, even when isSuccess is true, so check it
     * before calling getItems.
     */
    private DataBean data;
    private String msg;
    /**
     * Boxed Integer, so a missing key leaves null, which isSuccess has to guard.
     */
    private Integer result;
    private Integer status;

    public String getAccountType() {
        return this.accountType;
    }

    public DataBean getData() {
        return this.data;
    }

    public String getMsg() {
        return this.msg;
    }

    public Integer getResult() {
        return this.result;
    }

    public Integer getStatus() {
        return this.status;
    }

    public boolean isSuccess() {
        // The null check must run first, because comparing a null Integer with 1 unboxes it and
        // throws. Example: null gives false, 1 gives true and 2 gives false.
        return this.result != null && this.result == 1;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * Nothing ties totalCount to items.size(), since both come straight from the payload and may
     * disagree. Items is null when its key is absent.
     */
    public static class DataBean {
        /**
         * Kept as text, and this class neither parses nor acts on it.
         */
        private String expire;
        private List<ItemsBean> items;
        /**
         * Boxed, so an absent count reads as null, and unboxing it without a check throws.
         */
        private Integer totalCount;

        public String getExpire() {
            return this.expire;
        }

        public List<ItemsBean> getItems() {
            return this.items;
        }

        public Integer getTotalCount() {
            return this.totalCount;
        }

        public void setExpire(String expire) {
            this.expire = expire;
        }

        public void setItems(List<ItemsBean> items) {
            this.items = items;
        }

        public void setTotalCount(Integer totalCount) {
            this.totalCount = totalCount;
        }

        /**
         * StartTime, EndTime, ShowTime and the Disable pair are all stored as unparsed strings, so
         * comparing any time window needs parsing outside this class.
         */
        public static class ItemsBean {
            @SerializedName("BTLTag")
            private String bTLTag;
            @SerializedName("Content")
            private String content;
            /**
             * The Disable start and end pair is stored separately from StartTime and EndTime, and
             * this class does not relate the two pairs.
             */
            @SerializedName("DisableEndTime")
            private String disableEndTime;
            @SerializedName("DisableStartTime")
            private String disableStartTime;
            @SerializedName("EndTime")
            private String endTime;
            @SerializedName("Image")
            private String image;
            /**
             * Image and ImageWeb are separate keys, each read on its own with no fallback between
             * them.
             */
            @SerializedName("ImageWeb")
            private String imageWeb;
            @SerializedName("LayoutTag")
            private String layoutTag;
            /**
             * ServiceID is a JSON array of strings, so one item can carry several IDs, and an
             * absent key leaves null rather than an empty list.
             */
            @SerializedName("ServiceID")
            private List<String> serviceID;
            @SerializedName("ShowTime")
            private String showTime;
            @SerializedName("Source")
            private String source;
            @SerializedName("StartTime")
            private String startTime;
            @SerializedName("Text")
            private String text;
            @SerializedName("Title")
            private String title;
            /**
             * Type, LayoutTag and BTLTag are free strings, and no set of allowed values is checked
             * here.
             */
            @SerializedName("Type")
            private String type;
            @SerializedName("URL")
            private String uRL;

            public String getBTLTag() {
                return this.bTLTag;
            }

            public String getContent() {
                return this.content;
            }

            public String getDisableEndTime() {
                return this.disableEndTime;
            }

            public String getDisableStartTime() {
                return this.disableStartTime;
            }

            public String getEndTime() {
                return this.endTime;
            }

            public String getImage() {
                return this.image;
            }

            public String getImageWeb() {
                return this.imageWeb;
            }

            public String getLayoutTag() {
                return this.layoutTag;
            }

            public List<String> getServiceID() {
                return this.serviceID;
            }

            public String getShowTime() {
                return this.showTime;
            }

            public String getSource() {
                return this.source;
            }

            public String getStartTime() {
                return this.startTime;
            }

            public String getText() {
                return this.text;
            }

            public String getTitle() {
                return this.title;
            }

            public String getType() {
                return this.type;
            }

            public String getURL() {
                return this.uRL;
            }

            public void setBTLTag(String bTLTag) {
                this.bTLTag = bTLTag;
            }

            public void setContent(String content) {
                this.content = content;
            }

            public void setDisableEndTime(String disableEndTime) {
                this.disableEndTime = disableEndTime;
            }

            public void setDisableStartTime(String disableStartTime) {
                this.disableStartTime = disableStartTime;
            }

            public void setEndTime(String endTime) {
                this.endTime = endTime;
            }

            public void setImage(String image) {
                this.image = image;
            }

            public void setImageWeb(String imageWeb) {
                this.imageWeb = imageWeb;
            }

            public void setLayoutTag(String layoutTag) {
                this.layoutTag = layoutTag;
            }

            public void setServiceID(List<String> serviceID) {
                this.serviceID = serviceID;
            }

            public void setShowTime(String showTime) {
                this.showTime = showTime;
            }

            public void setSource(String source) {
                this.source = source;
            }

            public void setStartTime(String startTime) {
                this.startTime = startTime;
            }

            public void setText(String text) {
                this.text = text;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public void setType(String type) {
                this.type = type;
            }

            public void setURL(String uRL) {
                this.uRL = uRL;
            }
        }
    }
}
