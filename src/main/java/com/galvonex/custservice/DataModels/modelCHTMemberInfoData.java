/*
 * Holds a member profile record for Gson. Annotated fields take their JSON keys from
 * @SerializedName. The fields bill, result, msg and accountType have no annotation and are matched
 * by their Java names under Gson's default naming. The nested bill is a modelCHTMemberInfoBill,
 * filled in the same parse when its key is present. Accessors store and return values unchanged;
 * the only logic is isSuccess, which reads result.
 */
package com.galvonex.custservice.DataModels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class modelCHTMemberInfoData {

    @SerializedName("Sn")
    private String sn;
    @SerializedName("Userid")
    private String userid;
    @SerializedName("Account")
    private String account;
    @SerializedName("Nickname")
    private String nickname;
    @SerializedName("Birthday")
    private String birthday;
    @SerializedName("Mobile")
    private String mobile;
    @SerializedName("City")
    private String city;
    @SerializedName("Town")
    private String town;
    @SerializedName("Address")
    private String address;
    @SerializedName("Email")
    private String email;
    @SerializedName("Gender")
    private String gender;
    /**
     * This is a boxed Boolean, so an absent value stays null, which is distinct from false. The
     * accessors drop the "is" prefix, so JavaBeans tools see the properties mobileVIP, CHTMember
     * and validUser rather than the field names isMobileVIP, isCHTMember and isValidUser.
     */
    @SerializedName("IsMobileVIP")
    private Boolean isMobileVIP;
    @SerializedName("Identifier")
    private String identifier;
    @SerializedName("CustomerId")
    private String customerId;
    /**
     * This is an Integer, whereas the bill record stores its UserType key as a String. A quoted
     * JSON value made of digits still parses into this field, but a non-numeric value fails the
     * parse.
     */
    @SerializedName("UserType")
    private Integer userType;
    @SerializedName("MemberType")
    private Integer memberType;
    @SerializedName("MobileLogin")
    private String mobileLogin;
    @SerializedName("EmomeSn")
    private String emomeSn;
    @SerializedName("Name")
    private String name;
    private modelCHTMemberInfoBill bill;
    @SerializedName("ReceiveNo")
    private List<?> receiveNo;
    @SerializedName("IsCHTMember")
    private Boolean isCHTMember;
    @SerializedName("IsValidUser")
    private Boolean isValidUser;

    /**
     * These three are unannotated and keyed by their Java names. result is the string that
     * isSuccess inspects.
     */
    private String result;
    private String msg;
    private String accountType;

    public String getSn() {
        return sn;
    }

    public String getUserid() {
        return userid;
    }

    public String getAccount() {
        return account;
    }

    public String getNickname() {
        return nickname;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getMobile() {
        return mobile;
    }

    public String getCity() {
        return city;
    }

    public String getTown() {
        return town;
    }

    public String getAddress() {
        return address;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public Boolean getMobileVIP() {
        return isMobileVIP;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getCustomerId() {
        return customerId;
    }

    public Integer getUserType() {
        return userType;
    }

    public Integer getMemberType() {
        return memberType;
    }

    public String getMobileLogin() {
        return mobileLogin;
    }

    public String getEmomeSn() {
        return emomeSn;
    }

    public String getName() {
        return name;
    }

    public modelCHTMemberInfoBill getBill() {
        return bill;
    }

    public List<?> getReceiveNo() {
        return receiveNo;
    }

    public Boolean getCHTMember() {
        return isCHTMember;
    }

    public Boolean getValidUser() {
        return isValidUser;
    }

    public String getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setMobileVIP(Boolean mobileVIP) {
        isMobileVIP = mobileVIP;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setUserType(Integer userType) {
        this.userType = userType;
    }

    public void setMemberType(Integer memberType) {
        this.memberType = memberType;
    }

    public void setMobileLogin(String mobileLogin) {
        this.mobileLogin = mobileLogin;
    }

    public void setEmomeSn(String emomeSn) {
        this.emomeSn = emomeSn;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stores the given reference, so the bill object is shared with the caller rather than copied.
     */
    public void setBill(modelCHTMemberInfoBill bill) {
        this.bill = bill;
    }

    public void setReceiveNo(List<?> receiveNo) {
        this.receiveNo = receiveNo;
    }

    public void setCHTMember(Boolean CHTMember) {
        isCHTMember = CHTMember;
    }

    public void setValidUser(Boolean validUser) {
        isValidUser = validUser;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * True only when result is exactly the string "1"; values such as "01" or " 1" give false.
     * result must be non-null, because equals is called on it and a null result throws
     * NullPointerException.
     */
    public boolean isSuccess() {
        return result.equals("1");
    }

    /**
     * Unannotated like result and msg, and no other method here reads accountType.
     */
    public void setAccountType(String accountType) {
        this.accountType = accountType;        
    }
    public String getAccountType() {
        return accountType;        
    }
}
