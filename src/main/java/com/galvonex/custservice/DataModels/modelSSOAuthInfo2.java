/*
 * Holds a reply whose data is parsed into a DataBean with AppAuthToken, TokenExpire, DeviceNo,
 * identifier, AllowIntent and two membership and SMS flags. Gson annotations map the capitalised
 * JSON keys onto lower-case fields, while identifier has no annotation and uses its own name.
 * isSuccess looks only at the outer integer result, so a successful reply can still carry a null
 * data block.
 */
package com.galvonex.custservice.DataModels;

import com.google.gson.annotations.SerializedName;

public class modelSSOAuthInfo2{
    private DataBean data;
    private String msg;
    private int result;

    public DataBean getData() {
        return this.data;
    }

    public String getMsg() {
        return this.msg;
    }

    public int getResult() {
        return this.result;
    }

    /**
     * Example: result 1 with no data key still returns true, so check getData() before reading the
     * token.
     */
    public boolean isSuccess() {
        return this.result == 1;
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

    public static class DataBean {
        @SerializedName("AllowIntent")
        private String allowIntent;
        @SerializedName("AppAuthToken")
        private String appAuthToken;
        @SerializedName("CHTMemberSN")
        private String cHTMemberSN;
        @SerializedName("DeviceNo")
        private String deviceNo;
        private String identifier;
        /**
         * isCHTMember and isSMSAuth are Boolean wrappers, so an absent key yields null rather than
         * false.
         */
        @SerializedName("IsCHTMember")
        private Boolean isCHTMember;
        @SerializedName("IsSMSAuth")
        private Boolean isSMSAuth;
        /**
         * The expiry is kept as the raw payload string, and nothing here parses or compares it.
         */
        @SerializedName("TokenExpire")
        private String tokenExpire;

        public String getAllowIntent() {
            return this.allowIntent;
        }

        public String getAppAuthToken() {
            return this.appAuthToken;
        }

        public String getCHTMemberSN() {
            return this.cHTMemberSN;
        }

        public String getDeviceNo() {
            return this.deviceNo;
        }

        public String getIdentifier() {
            return this.identifier;
        }

        public Boolean getIsCHTMember() {
            return this.isCHTMember;
        }

        public Boolean getIsSMSAuth() {
            return this.isSMSAuth;
        }

        public String getTokenExpire() {
            return this.tokenExpire;
        }

        public void setAllowIntent(String allowIntent) {
            this.allowIntent = allowIntent;
        }

        public void setAppAuthToken(String appAuthToken) {
            this.appAuthToken = appAuthToken;
        }

        public void setCHTMemberSN(String cHTMemberSN) {
            this.cHTMemberSN = cHTMemberSN;
        }

        public void setDeviceNo(String deviceNo) {
            this.deviceNo = deviceNo;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public void setIsCHTMember(Boolean isCHTMember) {
            this.isCHTMember = isCHTMember;
        }

        public void setIsSMSAuth(Boolean isSMSAuth) {
            this.isSMSAuth = isSMSAuth;
        }

        public void setTokenExpire(String tokenExpire) {
            this.tokenExpire = tokenExpire;
        }
    }
}
