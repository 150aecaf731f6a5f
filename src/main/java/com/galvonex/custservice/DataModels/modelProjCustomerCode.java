/*
 * Holds a response with AccountType, msg, result, status, a 專案客戶編號 list of strings and the two 設備
 * fields. Gson maps AccountType by annotation, and the rest use their own names as keys. Besides
 * the plain accessors, getJSON reparses the msg text with json-simple, and isSuccess tests the
 * result string.
 */
package com.galvonex.custservice.DataModels;

import java.util.List;

import org.json.simple.JSONObject;

import com.google.gson.annotations.SerializedName;

public class modelProjCustomerCode {
    @SerializedName("AccountType")
    private String accountType;
    private String msg;
    private String result;
    private Integer status;
    /**
     * Stays null when the key is absent, so a missing list and an empty one are different states
     * for callers.
     */
    private List<String> 專案客戶編號;
    private String 設備種類;
    private String 設備號碼;

    public String getAccountType() {
        return this.accountType;
    }

    /**
     * This parses msg, not result. The cast throws ClassCastException when the parsed value is not
     * a JSONObject.
     */
    public JSONObject getJSON() {

        // Each call parses msg anew, so the returned object is fresh and editing it leaves msg
        // unchanged.
        return (JSONObject) org.json.simple.JSONValue.parse(this.msg);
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

    public List<String> get專案客戶編號() {
        return this.專案客戶編號;
    }

    public String get設備種類() {
        return this.設備種類;
    }

    public String get設備號碼() {
        return this.設備號碼;
    }

    /**
     * Only the text "1" succeeds, and result must be non-null here because equals is called on it.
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

    public void set專案客戶編號(List<String> list) {
        this.專案客戶編號 = list;
    }

    public void set設備種類(String value) {
        this.設備種類 = value;
    }

    public void set設備號碼(String value) {
        this.設備號碼 = value;
    }
}
