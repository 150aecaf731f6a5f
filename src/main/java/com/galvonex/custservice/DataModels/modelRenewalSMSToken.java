/*
 * Holds clienttoken, mobileno, msg and an integer result, and isSuccess compares that result with
 * 1.
 */
package com.galvonex.custservice.DataModels;

public class modelRenewalSMSToken {
    private String clienttoken;
    private String mobileno;
    private String msg;

    /**
     * Primitive int, so a reply without result reads as 0 and fails isSuccess.
     */
    private int result;

    public String getClienttoken() {
        return this.clienttoken;
    }

    public String getMobileno() {
        return this.mobileno;
    }

    public String getMsg() {
        return this.msg;
    }

    public int getResult() {
        return this.result;
    }

    public boolean isSuccess() {
        return this.result == 1;
    }

    public void setClienttoken(String clienttoken) {
        this.clienttoken = clienttoken;
    }

    public void setMobileno(String mobileno) {
        this.mobileno = mobileno;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
