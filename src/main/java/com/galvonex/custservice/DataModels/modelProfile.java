/*
 * Carries msg and a string result, plus validapp, which starts as "true" until setValidapp
 * replaces it.
 */
package com.galvonex.custservice.DataModels;

public class modelProfile {
    private String msg;
    private String result;
    private String validapp="true";
    public String getMsg() {
        return msg;
    }
    public String getResult() {
        return result;
    }
    public String getValidapp() {
        return validapp;
    }
    /**
     * A null result counts as failure instead of throwing.
     */
    public boolean isSuccess()
    {
        return result!=null && result.equals("1");
    }
    public void setMsg(String msg) {
        this.msg = msg;
    }
    public void setResult(String result) {
        this.result = result;
    }
    public void setValidapp(String validapp) {
        this.validapp = validapp;
    }
}
