package com.galvonex.custservice.DataModels;

/**
 * Reply of CHTMember/CHTMemberInfo(EN): {result, msg, data}; result is "1" on success.
 */
public class modelCHTMemberInfo {
    private String result;
    private String msg;
    private modelCHTMemberInfoData data;

    public String getMsg() {
        return this.msg;
    }

    public modelCHTMemberInfoData getData() {
        return this.data;
    }

    public boolean isSuccess() {
        return "1".equals(this.result);
    }
}
