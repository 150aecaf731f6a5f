/*
 * Holds a reply in two layers: an outer integer result and status, and a nested DataBean with its
 * own string result plus authtoken, otpw and siteid. isSuccess needs both layers to report
 * success. The outer and inner result fields differ in type, so a 1 and a "1" are compared in
 * different ways.
 */
package com.galvonex.custservice.DataModels;

public class modelRenewalToken {
    private String AccountType;

    private DataBean data;
    private String msg;
    private int result;
    private int status;

    public String getAccountType() {
        return this.AccountType;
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

    public int getStatus() {
        return this.status;
    }

    public boolean isSuccess() {
        // Short-circuits, so data is read only once the outer result is 1, and from then on data
        // and its result must both be non-null. Example: result 1 with data.result "1" succeeds,
        // while result 0 returns false without touching data.
        return this.result == 1 && this.getData().getResult().equals("1");
    }

    public void setAccountType(String value) {
        this.AccountType = value;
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

    public void setStatus(int status) {
        this.status = status;
    }

    public static class DataBean {

        private String authtoken;
        private String otpw;
        private String result;
        private String siteid;

        public String getAuthtoken() {
            return this.authtoken;
        }

        public String getOtpw() {
            return this.otpw;
        }

        public String getResult() {
            return this.result;
        }

        public String getSiteid() {
            return this.siteid;
        }

        public void setAuthtoken(String authtoken) {
            this.authtoken = authtoken;
        }

        public void setOtpw(String otpw) {
            this.otpw = otpw;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public void setSiteid(String siteid) {
            this.siteid = siteid;
        }
    }
}
