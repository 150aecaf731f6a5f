/*
 * Holds one response with AccountType, msg, result, status and the Chinese-named contract and
 * device fields, read and written through plain getters and setters. Gson maps AccountType by
 * annotation. With Gson's default naming, every other field, including 主合約 and its variants, takes
 * the JSON key spelled like the field. The only logic is isSuccess, which tests the result string.
 */
package com.galvonex.custservice.DataModels;

import com.google.gson.annotations.SerializedName;

public class modelMobileDiscount {
    @SerializedName("AccountType")
    private String accountType;
    private String msg;
    private String result;
    private Integer status;

    /**
     * The Boolean fields 合約到期, 續約 and 購機 are wrappers, so they stay null when their keys are
     * absent. Unboxing their getters without a null check throws.
     */
    private String 主合約;
    private String 主合約_subTitle;
    private String 主合約_title;
    private String 主合約_月繳資訊;
    private Boolean 合約到期;
    private String 合約結束;
    private String 合約起始;
    private Boolean 續約;
    private String 設備種類;
    private String 設備號碼;
    private Boolean 購機;

    public String getAccountType() {
        return this.accountType;
    }

    public String getMsg() {
        return this.msg;
    }

    public String getResult() {
        return this.result;
    }

    public Integer getStatus() {
        return this.status;
    }

    public String get主合約() {
        return this.主合約;
    }

    public String get主合約_subTitle() {
        return this.主合約_subTitle;
    }

    public String get主合約_title() {
        return this.主合約_title;
    }

    public String get主合約_月繳資訊() {
        return this.主合約_月繳資訊;
    }

    public Boolean get合約到期() {
        return this.合約到期;
    }

    public String get合約結束() {
        return this.合約結束;
    }

    public String get合約起始() {
        return this.合約起始;
    }

    public Boolean get續約() {
        return this.續約;
    }

    public String get設備種類() {
        return this.設備種類;
    }

    public String get設備號碼() {
        return this.設備號碼;
    }

    public Boolean get購機() {
        return this.購機;
    }

    /**
     * Succeeds only when result is the exact text "1". Result must be set first, because equals is
     * called on it; modelProfile checks for null instead.
     */
    public boolean isSuccess() {
        return this.result.equals("1");
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void set主合約(String value) {
        this.主合約 = value;
    }

    public void set主合約_subTitle(String value) {
        this.主合約_subTitle = value;
    }

    public void set主合約_title(String value) {
        this.主合約_title = value;
    }

    public void set主合約_月繳資訊(String value) {
        this.主合約_月繳資訊 = value;
    }

    public void set合約到期(Boolean value) {
        this.合約到期 = value;
    }

    public void set合約結束(String value) {
        this.合約結束 = value;
    }

    public void set合約起始(String value) {
        this.合約起始 = value;
    }

    public void set續約(Boolean value) {
        this.續約 = value;
    }

    public void set設備種類(String value) {
        this.設備種類 = value;
    }

    public void set設備號碼(String value) {
        this.設備號碼 = value;
    }

    public void set購機(Boolean value) {
        this.購機 = value;
    }
}
