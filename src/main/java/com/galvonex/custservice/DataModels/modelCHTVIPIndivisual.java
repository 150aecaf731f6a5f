/*
 * Wraps a modelCHTVIPIndivisualData payload together with an integer result, a float status, a
 * message and an account type. It has plain accessors and no logic.
 */
package com.galvonex.custservice.DataModels;

public class modelCHTVIPIndivisual {
    modelCHTVIPIndivisualData data;
    private String AccountType;
    private String msg;
    private int result;
    private float status;

    public String getAccountType() {
        return AccountType;
    }

    public modelCHTVIPIndivisualData getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Widens the int result to float, so 1 comes back as 1.0f, while setResult still takes an int.
     */
    public float getResult() {
        return result;
    }

    public float getStatus() {
        return status;
    }

    public void setAccountType(String accountType) {
        AccountType = accountType;
    }

    public void setData(modelCHTVIPIndivisualData data) {
        this.data = data;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setStatus(float status) {
        this.status = status;
    }

}
