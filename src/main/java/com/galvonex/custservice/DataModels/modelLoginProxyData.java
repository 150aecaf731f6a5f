/*
 * Holds three strings, msg, otpw and result, with isSuccess reading result.
 */
package com.galvonex.custservice.DataModels;

public class modelLoginProxyData
{
    private String msg;

    private String otpw;

    private String result;

    public String getMsg()
    {
        return this.msg;
    }

    public String getOtpw()
    {
        return this.otpw;
    }

    public String getResult()
    {
        return this.result;
    }

    /**
     * True only when result equals "1". result must be set first, because a null value throws
     * NullPointerException.
     */
    public boolean isSuccess()
    {
        return this.result.equals("1");
    }

    public void setMsg(String msg)
    {
        this.msg = msg;
    }

    public void setOtpw(String otpw)
    {
        this.otpw = otpw;
    }

    public void setResult(String result)
    {
        this.result = result;
    }
}
