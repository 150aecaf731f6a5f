/*
 * Holds three string fields with plain accessors and no checks or conversions.
 */
package com.galvonex.custservice.DataModels;

public class modelCHTVIPUserSpecial {
    /**
     * The explicit null matches the default a String field would have anyway.
     */
    private String benefits = null;
    private String birthday;
    private String userId;

    public String getBenefits() {
        return benefits;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getUserId() {
        return userId;
    }

    public void setBenefits(String benefits) {
        this.benefits = benefits;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
