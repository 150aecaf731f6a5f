/*
 * Holds a response whose nested DataBean carries VIPFlag_ForChatService and VIPLevel, with Gson
 * annotations mapping those capitalised keys onto lower-case fields. Callers can read the flag
 * through the outer getVIPFlag_ForChatService, which copes with a missing data block. Result is a
 * primitive int here, and this class defines no isSuccess.
 */
package com.galvonex.custservice.DataModels;

import com.google.gson.annotations.SerializedName;

public class modelQryVIP {
    @SerializedName("AccountType")
    private String accountType;
    private DataBean data;
    private String msg;
    /**
     * Primitive int, so an absent result key leaves it at 0 rather than null.
     */
    private int result;
    private Integer status;
    private String 設備種類;
    private String 設備號碼;

    public String getAccountType() {
        return this.accountType;
    }

    public DataBean getData() {
        return this.data;
    }

    public String getMsg() {
        return this.msg;
    }

    public int getResult() {
        return this.result;
    }

    public Integer getStatus() {
        return this.status;
    }

    /**
     * Returns 0 when data is null, but when data is present without the flag it passes on the
     * bean's null, so callers unboxing to int must still check. Example: no data block gives 0,
     * while data with no VIPFlag_ForChatService gives null.
     */
    public Integer getVIPFlag_ForChatService() {
        DataBean dataBean = this.data;
        if (dataBean == null) return 0;
        return dataBean.getVIPFlag_ForChatService();
    }


    public String get設備種類() {
        return this.設備種類;
    }

    public String get設備號碼() {
        return this.設備號碼;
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

    public void setResult(int result) {
        this.result = result;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void set設備種類(String value) {
        this.設備種類 = value;
    }

    public void set設備號碼(String value) {
        this.設備號碼 = value;
    }

    public static class DataBean {
        @SerializedName("VIPFlag_ForChatService")
        private Integer vIPFlag_ForChatService;
        @SerializedName("VIPLevel")
        private String vIPLevel;

        public Integer getVIPFlag_ForChatService() {
            return this.vIPFlag_ForChatService;
        }

        public String getVIPLevel() {
            return this.vIPLevel;
        }

        public void setVIPFlag_ForChatService(Integer vIPFlag_ForChatService) {
            this.vIPFlag_ForChatService = vIPFlag_ForChatService;
        }

        public void setVIPLevel(String vIPLevel) {
            this.vIPLevel = vIPLevel;
        }
    }
}
