/*
 * Holds a reply whose payload is one data string, alongside AccountType (mapped by Gson
 * annotation), msg, result, status and the two 設備 fields. isSuccess compares the primitive result
 * with 1.
 */
package com.galvonex.custservice.DataModels;

import com.google.gson.annotations.SerializedName;

public class modelSSOAuthInfo {
    @SerializedName("AccountType")
    private String accountType;
    /**
     * Unlike modelSSOAuthInfo2, data here is raw text rather than a parsed bean, so any structure
     * inside it is left for the reader to parse.
     */
    private String data;
    private String msg;
    /**
     * Primitive, so a missing result reads as 0 and fails.
     */
    private int result;
    private Integer status;
    private String 設備種類;
    private String 設備號碼;

    public String getAccountType() {
        return this.accountType;
    }

    public String getData() {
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

    public String get設備種類() {
        return this.設備種類;
    }

    public String get設備號碼() {
        return this.設備號碼;
    }

    public boolean isSuccess() {
        return this.result == 1;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setData(String data) {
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
}
