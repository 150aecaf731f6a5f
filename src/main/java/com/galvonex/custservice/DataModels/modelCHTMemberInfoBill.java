/*
 * Holds one record of account and billing fields, laid out for Gson: each @SerializedName string
 * is the JSON key for its field. Nothing here validates, converts or derives values. Every getter
 * returns its field as stored and every setter overwrites it, so when Gson builds the object, any
 * key missing from the JSON leaves that field null. The loosely typed members accept whatever
 * structure arrives without describing it: the List<?> fields, the Object field and the two empty
 * nested bean classes. modelCHTMemberInfoData carries one instance of this class in its bill
 * field.
 */
package com.galvonex.custservice.DataModels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * There is no explicit constructor, so the implicit no-argument one runs and all fields start
 * null. There is no equals, hashCode or toString, so two instances compare only by identity.
 */
public class modelCHTMemberInfoBill {

    /**
     * The annotation value, not the field name, is the JSON key. Renaming the Java field does not
     * affect parsing, but editing the quoted key stops that value from being read or written. The
     * same holds for every annotated field below.
     */
    @SerializedName("Address")
    private String address;
    @SerializedName("ApplyStartDate")
    private String applyStartDate;
    /**
     * This is a boxed Integer, so a missing key stays null instead of 0. A JSON value that is not
     * a whole number within int range makes Gson fail the whole parse, not just this field.
     */
    @SerializedName("BillAccount")
    private Integer billAccount;
    /**
     * As a wildcard list, it gives Gson no element type to target. Entries therefore arrive as
     * Gson's generic forms: maps for objects, strings, doubles for numbers and booleans. Callers
     * must inspect or cast them. The same applies to contractPromote, mODNo, packageInfo and
     * unpaidBills.
     */
    @SerializedName("BillHistory")
    private List<?> billHistory;
    @SerializedName("BillRate")
    private String billRate;
    @SerializedName("BillingDate")
    private String billingDate;
    @SerializedName("BillingDeadline")
    private String billingDeadline;
    @SerializedName("BusinessCode")
    private String businessCode;
    @SerializedName("CompanyTaxId")
    private String companyTaxId;
    @SerializedName("ContractPromote")
    private List<?> contractPromote;
    @SerializedName("CustomerId")
    private String customerId;
    @SerializedName("CustomerName")
    private String customerName;
    @SerializedName("DeviceIsUsing")
    private String deviceIsUsing;
    @SerializedName("DeviceNo")
    private String deviceNo;
    /**
     * Declared as Object, so it holds whatever JSON shape arrives: a map for an object, a list for
     * an array, or a plain string, number or boolean.
     */
    @SerializedName("DeviceProfile")
    private Object deviceProfile;
    @SerializedName("DeviceType")
    private String deviceType;
    /**
     * JavaBeans introspection names the property of getEBillAddress as EBillAddress, because a
     * name starting with two capitals is kept unchanged. That differs from the field name
     * eBillAddress, and the same applies to getISPNo, getMODNo and getVDSLNo. Gson reads fields
     * directly and is unaffected.
     */
    @SerializedName("EBillAddress")
    private String eBillAddress;
    @SerializedName("ISPNo")
    private String iSPNo;
    @SerializedName("InstalledAddress")
    private String installedAddress;
    @SerializedName("MODNo")
    private List<?> mODNo;
    @SerializedName("MergeAcntPrimaryDSSN")
    private String mergeAcntPrimaryDSSN;
    @SerializedName("MergeAcntPrimaryNo")
    private String mergeAcntPrimaryNo;
    @SerializedName("MobileIMSI")
    private String mobileIMSI;
    @SerializedName("NextBillRate")
    private String nextBillRate;
    @SerializedName("NoAreaCodeDeviceNo")
    private String noAreaCodeDeviceNo;
    @SerializedName("Note")
    private String note;
    @SerializedName("PackageInfo")
    private List<?> packageInfo;
    @SerializedName("PassportId")
    private String passportId;
    @SerializedName("PaymentMethod")
    private String paymentMethod;
    @SerializedName("Rate")
    private String rate;
    @SerializedName("SoleProprietorshipTaxId")
    private String soleProprietorshipTaxId;
    @SerializedName("SpecialDiscount")
    private String specialDiscount;
    @SerializedName("SpecialDiscountCode")
    private String specialDiscountCode;
    /**
     * The field is typed as an empty nested class. Gson creates an instance when the key holds an
     * object but finds no fields to fill, so every key inside that object is dropped. Only
     * presence (non-null) or absence (null) survives.
     */
    @SerializedName("UnBillDetail")
    private UnBillDetailBean unBillDetail;
    /**
     * This single object is stored independently of the unpaidBills list below. Both keys can
     * arrive together, and nothing checks that they agree.
     */
    @SerializedName("UnpaidBill")
    private UnpaidBillBean unpaidBill;
    @SerializedName("UnpaidBills")
    private List<?> unpaidBills;
    @SerializedName("UserType")
    private String userType;
    @SerializedName("VDSLNo")
    private String vDSLNo;
    @SerializedName("VirtualCustomerId")
    private String virtualCustomerId;

    public String getAddress() {
        return address;
    }

    public String getApplyStartDate() {
        return applyStartDate;
    }

    public Integer getBillAccount() {
        return billAccount;
    }

    /**
     * Returns the stored list reference itself, so a clear, remove or other change a caller makes
     * is seen by this object too. The same holds for the other list getters.
     */
    public List<?> getBillHistory() {
        return billHistory;
    }

    public String getBillRate() {
        return billRate;
    }

    public String getBillingDate() {
        return billingDate;
    }

    public String getBillingDeadline() {
        return billingDeadline;
    }

    public String getBusinessCode() {
        return businessCode;
    }

    public String getCompanyTaxId() {
        return companyTaxId;
    }

    public List<?> getContractPromote() {
        return contractPromote;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getDeviceIsUsing() {
        return deviceIsUsing;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public Object getDeviceProfile() {
        return deviceProfile;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getEBillAddress() {
        return eBillAddress;
    }

    public String getISPNo() {
        return iSPNo;
    }

    public String getInstalledAddress() {
        return installedAddress;
    }

    public List<?> getMODNo() {
        return mODNo;
    }

    public String getMergeAcntPrimaryDSSN() {
        return mergeAcntPrimaryDSSN;
    }

    public String getMergeAcntPrimaryNo() {
        return mergeAcntPrimaryNo;
    }

    public String getMobileIMSI() {
        return mobileIMSI;
    }

    public String getNextBillRate() {
        return nextBillRate;
    }

    public String getNoAreaCodeDeviceNo() {
        return noAreaCodeDeviceNo;
    }

    public String getNote() {
        return note;
    }

    public List<?> getPackageInfo() {
        return packageInfo;
    }

    public String getPassportId() {
        return passportId;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getRate() {
        return rate;
    }

    public String getSoleProprietorshipTaxId() {
        return soleProprietorshipTaxId;
    }

    public String getSpecialDiscount() {
        return specialDiscount;
    }

    public String getSpecialDiscountCode() {
        return specialDiscountCode;
    }

    public UnBillDetailBean getUnBillDetail() {
        return unBillDetail;
    }

    public UnpaidBillBean getUnpaidBill() {
        return unpaidBill;
    }

    public List<?> getUnpaidBills() {
        return unpaidBills;
    }

    public String getUserType() {
        return userType;
    }

    public String getVDSLNo() {
        return vDSLNo;
    }

    public String getVirtualCustomerId() {
        return virtualCustomerId;
    }

    /**
     * Setters assign without validation or copying. Null is accepted, and a list that is passed in
     * is kept by reference, so later changes to the caller's list appear here.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public void setApplyStartDate(String applyStartDate) {
        this.applyStartDate = applyStartDate;
    }

    /**
     * This accepts null, so callers reading getBillAccount must allow for it. Unboxing a null
     * Integer into an int throws NullPointerException.
     */
    public void setBillAccount(Integer billAccount) {
        this.billAccount = billAccount;
    }

    public void setBillHistory(List<?> billHistory) {
        this.billHistory = billHistory;
    }

    public void setBillRate(String billRate) {
        this.billRate = billRate;
    }

    public void setBillingDate(String billingDate) {
        this.billingDate = billingDate;
    }

    public void setBillingDeadline(String billingDeadline) {
        this.billingDeadline = billingDeadline;
    }

    public void setBusinessCode(String businessCode) {
        this.businessCode = businessCode;
    }

    public void setCompanyTaxId(String companyTaxId) {
        this.companyTaxId = companyTaxId;
    }

    public void setContractPromote(List<?> contractPromote) {
        this.contractPromote = contractPromote;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setDeviceIsUsing(String deviceIsUsing) {
        this.deviceIsUsing = deviceIsUsing;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public void setDeviceProfile(Object deviceProfile) {
        this.deviceProfile = deviceProfile;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setEBillAddress(String eBillAddress) {
        this.eBillAddress = eBillAddress;
    }

    public void setISPNo(String iSPNo) {
        this.iSPNo = iSPNo;
    }

    public void setInstalledAddress(String installedAddress) {
        this.installedAddress = installedAddress;
    }

    public void setMODNo(List<?> mODNo) {
        this.mODNo = mODNo;
    }

    public void setMergeAcntPrimaryDSSN(String mergeAcntPrimaryDSSN) {
        this.mergeAcntPrimaryDSSN = mergeAcntPrimaryDSSN;
    }

    public void setMergeAcntPrimaryNo(String mergeAcntPrimaryNo) {
        this.mergeAcntPrimaryNo = mergeAcntPrimaryNo;
    }

    public void setMobileIMSI(String mobileIMSI) {
        this.mobileIMSI = mobileIMSI;
    }

    public void setNextBillRate(String nextBillRate) {
        this.nextBillRate = nextBillRate;
    }

    public void setNoAreaCodeDeviceNo(String noAreaCodeDeviceNo) {
        this.noAreaCodeDeviceNo = noAreaCodeDeviceNo;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPackageInfo(List<?> packageInfo) {
        this.packageInfo = packageInfo;
    }

    public void setPassportId(String passportId) {
        this.passportId = passportId;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setSoleProprietorshipTaxId(String soleProprietorshipTaxId) {
        this.soleProprietorshipTaxId = soleProprietorshipTaxId;
    }

    public void setSpecialDiscount(String specialDiscount) {
        this.specialDiscount = specialDiscount;
    }

    public void setSpecialDiscountCode(String specialDiscountCode) {
        this.specialDiscountCode = specialDiscountCode;
    }

    public void setUnBillDetail(UnBillDetailBean unBillDetail) {
        this.unBillDetail = unBillDetail;
    }

    public void setUnpaidBill(UnpaidBillBean unpaidBill) {
        this.unpaidBill = unpaidBill;
    }

    public void setUnpaidBills(List<?> unpaidBills) {
        this.unpaidBills = unpaidBills;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setVDSLNo(String vDSLNo) {
        this.vDSLNo = vDSLNo;
    }

    public void setVirtualCustomerId(String virtualCustomerId) {
        this.virtualCustomerId = virtualCustomerId;
    }

    /**
     * Declares no fields, so any content under UnBillDetail is discarded on parse, and serializing
     * an instance yields an empty JSON object.
     */
    public static class UnBillDetailBean {
    }

    /**
     * Has the same empty shape as UnBillDetailBean, so content under UnpaidBill is discarded the
     * same way. The UnpaidBills list, by contrast, is kept as raw generic values.
     */
    public static class UnpaidBillBean {
    }
}
