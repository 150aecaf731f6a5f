package com.galvonex.custservice.DataModels;

/**
 * Plain reply {result, msg} (Profile/ProfileStatus, SMSAuth/GetOTP, notification registration, ...).
 * result is "1" on success.
 */
public class modelBasic {
    private String result;
    private String msg;

    public String getResult() {
        return this.result;
    }

    public String getMsg() {
        return this.msg;
    }

    public boolean isSuccess() {
        return "1".equals(this.result);
    }
}
