package com.galvonex.custservice.DataModels;

/**
 * Reply of CHTMember/CHTMemberAuthTokenEN: {result, msg, data:{siteid, authtoken, en}}; result is "1" on success.
 * en is the server key the login gateway expects the credentials to be encrypted with.
 */
public class modelAuthService {
    private String result;
    private String msg;
    private DataBean data;

    public String getMsg() {
        return this.msg;
    }

    public DataBean getData() {
        return this.data;
    }

    public boolean isSuccess() {
        return "1".equals(this.result);
    }

    public static class DataBean {
        private String siteid;
        private String authtoken;
        private String en;

        public String getSiteid() {
            return this.siteid;
        }

        public String getAuthtoken() {
            return this.authtoken;
        }

        public String getEn() {
            return this.en;
        }
    }
}
