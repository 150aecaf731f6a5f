package com.galvonex.custservice.DataModels;

/**
 * Reply of the member login gateway: {result, msg, data:{result, msg, otpw}}; result is "1" when the call
 * went through, data.result carries the login code and data.otpw the token.
 */
public class modelLoginProxy {
    private String result;
    private String msg;
    private modelLoginProxyData data;

    public String getResult() {
        return this.result;
    }

    public String getMsg() {
        return this.msg;
    }

    public modelLoginProxyData getData() {
        return this.data;
    }

    public boolean isSuccess() {
        return "1".equals(this.result);
    }
}
