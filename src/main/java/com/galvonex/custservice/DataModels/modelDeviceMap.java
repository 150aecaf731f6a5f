/*
 * Describes one device entry with alias, numbering and type fields, plus a few derived checks on
 * top of the plain accessors. hasDevice tests deviceNo, getAliasOfCustom falls back to deviceNo,
 * and the three is-methods classify deviceType by comparing it with fixed literals. Apart from
 * hasDevice, each derived method needs its source field to be non-null.
 */
package com.galvonex.custservice.DataModels;

import com.google.gson.annotations.SerializedName;

public class modelDeviceMap
{
    @SerializedName("AliasOfCustom")
    private String aliasOfCustom;

    @SerializedName("AliasOfDefault")
    private String aliasOfDefault;

    @SerializedName("AttachedNo")
    private String attachedNo;

    @SerializedName("BindingType")
    private String bindingType;

    private String contractRate;

    private String deviceNo;

    private String deviceType;

    private Integer index;

    @SerializedName("NoAreaDeviceNo")
    private String noAreaDeviceNo;

    @SerializedName("PidHash")
    private String pidHash;

    private Boolean show;

    /**
     * Returns false for both a null and an empty deviceNo. Any other string returns true, even one
     * made only of spaces.
     */
    public boolean hasDevice(){
        return  deviceNo != null && !deviceNo.equals("");
    }

    /**
     * Falls back to deviceNo only when the custom alias is the empty string. For example, an alias
     * of "" with deviceNo "A1" returns "A1", while an alias of "Home" returns "Home". A null alias
     * throws NullPointerException instead of falling back.
     */
    public String getAliasOfCustom()
    {
        return (aliasOfCustom.equals("")) ? deviceNo : aliasOfCustom;
    }

    public String getAliasOfDefault()
    {
        return aliasOfDefault;
    }

    public String getAttachedNo()
    {
        return attachedNo;
    }

    public String getBindingType()
    {
        return bindingType;
    }

    public String getContractRate()
    {
        return contractRate;
    }

    public String getDeviceNo()
    {
        return deviceNo;
    }

    public String getDeviceType()
    {
        return deviceType;
    }

    public Integer getIndex()
    {
        return index;
    }

    public String getNoAreaDeviceNo()
    {
        return noAreaDeviceNo;
    }

    public String getPidHash()
    {
        return pidHash;
    }

    public Boolean getShow()
    {
        return show;
    }

    /**
     * Matches deviceType exactly and case-sensitively against a literal. A null deviceType throws
     * NullPointerException, and the same holds for isHN and isMobile.
     */
    public boolean isFixed(){
        return deviceType.equals("市內電話");
    }

    /**
     * Unlike isFixed and isMobile, this ignores letter case, so any casing of the literal matches.
     */
    public boolean isHN(){
        return deviceType.equalsIgnoreCase("HiNet");
    }

    public boolean isMobile(){
        return deviceType.equals("行動電話");
    }

    public void setAliasOfCustom(String aliasOfCustom)
    {
        this.aliasOfCustom = aliasOfCustom;
    }

    public void setAliasOfDefault(String aliasOfDefault)
    {
        this.aliasOfDefault = aliasOfDefault;
    }

    public void setAttachedNo(String attachedNo)
    {
        this.attachedNo = attachedNo;
    }

    public void setBindingType(String bindingType)
    {
        this.bindingType = bindingType;
    }

    public void setContractRate(String contractRate)
    {
        this.contractRate = contractRate;
    }

    public void setDeviceNo(String deviceNo)
    {
        this.deviceNo = deviceNo;
    }

    public void setDeviceType(String deviceType)
    {
        this.deviceType = deviceType;
    }

    public void setIndex(Integer index)
    {
        this.index = index;
    }

    public void setNoAreaDeviceNo(String noAreaDeviceNo)
    {
        this.noAreaDeviceNo = noAreaDeviceNo;
    }

    public void setPidHash(String pidHash)
    {
        this.pidHash = pidHash;
    }

    public void setShow(Boolean show)
    {
        this.show = show;
    }
}
