/*
 * Holds a reply with AccountType, msg, result and status all as strings, plus a list of
 * modelTabinfoListList entries. isSuccess tests the string result and tolerates a missing value.
 */
package com.galvonex.custservice.DataModels;

public class modelTabinfoList {
    private String AccountType;
    private String msg;
    private String result;
    /**
     * Status is a String here, not the Integer used in other models, so any numeric comparison
     * needs parsing first.
     */
    private String status;
    /**
     * Null when the key is absent, so callers iterating it must check first.
     */
    private java.util.List<modelTabinfoListList> list;

    public String getAccountType() {
        return this.AccountType;
    }

    public java.util.List<modelTabinfoListList> getList() {
        return this.list;
    }

    public String getMsg() {
        return this.msg;
    }

    public String getResult() {
        return this.result;
    }

    public String getStatus() {
        return this.status;
    }

    /**
     * Only the exact text "1" succeeds; a missing result is a failure.
     */
    public boolean isSuccess() {
        return "1".equals(this.result);
    }

    public void setAccountType(String value) {
        this.AccountType = value;
    }

    public void setList(java.util.List<modelTabinfoListList> list) {
        this.list = list;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
