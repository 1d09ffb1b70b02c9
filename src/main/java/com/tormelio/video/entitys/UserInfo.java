/*
 * Holds a user's profile as one Serializable bean: identity and contact fields, doctor and patient
 * records, balance, login and registration times, account details and several int switches. The
 * getters for handPassword and qrCode swap a stored null for an empty string before returning it.
 * Every other getter returns its field unchanged, and no setter validates its input.
 */
package com.tormelio.video.entitys;

import java.io.Serializable;

/**
 * 用户信息
 */
public class UserInfo implements Serializable {

    /**
     * doctor and patient are stored side by side and set independently; either may be null, and
     * nothing here ties one to the other.
     */
    private Doctor doctor;
    private long id;

    private String mobile;
    private String nickname;
    private String portraitUrl;
    /**
     * These open switches are ints, not booleans, and the code accepts any int value for them.
     */
    private int openHealthv;
    private int openSystemv;
    private int openEasemobv;

    public OtherUser getPatient() {
        return patient;
    }

    public void setPatient(OtherUser patient) {
        this.patient = patient;
    }

    private OtherUser patient;
    /**
     * Stored as a float, so the amount is binary floating point rather than exact decimal.
     */
    private float balance;

    /**
     * Both times are kept as strings; nothing in this class parses them or checks their format.
     */
    private String lastLoginTime;
    private String regTime;
    private boolean firstLogin; // 是否是首次登陆

    /**
     * Any int is accepted and the default is 0.
     */
    private int category;

    // 是否开启手势密码
    private int openHand;

    public int getOpenHand() {
        return openHand;
    }

    public void setOpenHand(int openHand) {
        this.openHand = openHand;
    }

    /**
     * Never returns null. If handPassword is null, the first call writes an empty string into the
     * field, so later reads and serialization see "" instead of null.
     */
    public String getHandPassword() {
        if (handPassword == null)
            handPassword = "";
        return handPassword;
    }

    private String handPassword;
    /**
     * 二维码
     */
    private String qrCode;

    private int status;

    /**
     * Same pattern as getHandPassword: a null qrCode is replaced in the field by an empty string
     * before it is returned.
     */
    public String getQrCode() {
        if (qrCode == null)
            qrCode = "";
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    /**
     * Accepts null as well; the getter then turns it back into an empty string on the next read.
     */
    public void setHandPassword(String handPassword) {
        this.handPassword = handPassword;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getOpenSystemv() {
        return openSystemv;
    }

    public void setOpenSystemv(int openSystemv) {
        this.openSystemv = openSystemv;
    }

    public int getOpenEasemobv() {
        return openEasemobv;
    }

    public void setOpenEasemobv(int openEasemobv) {
        this.openEasemobv = openEasemobv;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getAliName() {
        return aliName;
    }

    public void setAliName(String aliName) {
        this.aliName = aliName;
    }

    /**
     * Declared after their accessors, which Java allows because field order does not matter to
     * methods.
     */
    private String aliName;
    private String aliAccount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public float getBalance() {
        return balance;
    }

    public void setBalance(float balance) {
        this.balance = balance;
    }

    public String getRegTime() {
        return regTime;
    }

    public void setRegTime(String regTime) {
        this.regTime = regTime;
    }

    public String getAliAccount() {
        return aliAccount;
    }

    public void setAliAccount(String aliAccount) {
        this.aliAccount = aliAccount;
    }

    public String getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(String lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public String getMobile() {
        return mobile;
    }

    public Doctor getDoctor() {
        return doctor;
    }

    public void setDoctor(Doctor doctor) {
        this.doctor = doctor;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getOpenHealthv() {
        return openHealthv;
    }

    public void setOpenHealthv(int openHealthv) {
        this.openHealthv = openHealthv;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
    }
}
