/*
 * Carries VIP level figures and three nested detail objects. The only computed accessor is
 * getVipLevel. Accessor names differ from field names; for example, getVipDetail reads
 * VipDetailObject. Gson reads fields, so under default naming it keys these nested objects by the
 * field names, such as VipDetailObject, not by the accessor names.
 */
package com.galvonex.custservice.DataModels;

public class modelCHTVIPIndivisualData {
    modelCHTVIPVipLevelDetail VipLevelDetailObject;
    modelCHTVIPVipDetail VipDetailObject;
    modelCHTVIPUserSpecial UserSpecialObject;
    private String _customerId;
    private String nextVipLevel;

    private String vipLevel;
    /**
     * These are primitive floats, so an absent value reads as 0.0 rather than null. Float
     * precision also limits exact amounts; for example, 0.1f is not exactly 0.1.
     */
    private float amtExpectedForNextVipLevel;
    private float avgAmt;

    public float getAmtExpectedForNextVipLevel() {
        return amtExpectedForNextVipLevel;
    }

    public float getAvgAmt() {
        return avgAmt;
    }

    public String getNextVipLevel() {
        return nextVipLevel;
    }

    public modelCHTVIPUserSpecial getUserSpecial() {
        return UserSpecialObject;
    }

    public modelCHTVIPVipDetail getVipDetail() {
        return VipDetailObject;
    }

    /**
     * Any non-empty value passes through unchanged, so "3" stays "3". A null vipLevel throws
     * NullPointerException, because the empty check calls equals on the field.
     */
    public String getVipLevel() {
        // 這裡有防呆，若vipLevel取值為空值則回傳數值0
        return vipLevel.equals("") ? "0": vipLevel;
    }

    public modelCHTVIPVipLevelDetail getVipLevelDetail() {
        return VipLevelDetailObject;
    }

    public String get_customerId() {
        return _customerId;
    }

    public void setAmtExpectedForNextVipLevel(float amtExpectedForNextVipLevel) {
        this.amtExpectedForNextVipLevel = amtExpectedForNextVipLevel;
    }

    public void setAvgAmt(float avgAmt) {
        this.avgAmt = avgAmt;
    }

    public void setNextVipLevel(String nextVipLevel) {
        this.nextVipLevel = nextVipLevel;
    }

    public void setUserSpecial(modelCHTVIPUserSpecial userSpecial) {
        UserSpecialObject = userSpecial;
    }

    public void setVipDetail(modelCHTVIPVipDetail vipDetail) {
        VipDetailObject = vipDetail;
    }

    public void setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
    }

    public void setVipLevelDetail(modelCHTVIPVipLevelDetail vipLevelDetail) {
        VipLevelDetailObject = vipLevelDetail;
    }

    public void set_customerId(String _customerId) {
        this._customerId = _customerId;
    }
}
