/*
 * Holds a record made only of strings. Only memberType has a custom JSON key; the other fields use
 * their own names under Gson's default naming. isSuccess is the single check, and it reads result.
 */
package com.galvonex.custservice.DataModels;

import com.google.gson.annotations.SerializedName;

public class modelConvertInfo {
    private String clienttoken;

    private String data;

    @SerializedName("MemberType")
    private String memberType;

    private String msg;

    private String otpw;

    private String result;

    public String getClienttoken() {
        return this.clienttoken;
    }

    public String getData() {
        return this.data;
    }

    public String getMemberType() {
        return this.memberType;
    }

    public String getMsg() {
        return this.msg;
    }

    public String getOtpw() {
        return this.otpw;
    }

    public String getResult() {
        return this.result;
    }

    public void setClienttoken(String clienttoken) {
        this.clienttoken = clienttoken;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setOtpw(String otpw) {
        this.otpw = otpw;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * True only for a result of exactly "1". Because equals is called on result, a null result
     * throws NullPointerException, so result must be set before this is called.
     */
    public boolean isSuccess() {
        return this.result.equals("1");
    }
}
