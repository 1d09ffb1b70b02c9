/*
 * Serializable data holder for one video record, carrying the viewer and uploader ids, a keyword,
 * several name and URL variants, play timing and two UI flags. There is no logic: values enter
 * through the four-argument constructor or the setters and leave through the getters. Every other
 * field keeps the Java default (0, null or false) until it is set.
 */
package com.tormelio.video.entitys;

import java.io.Serializable;

public class VideoRecordEntity implements Serializable {

    /**
     * Set by the constructor and by setId.
     */
    private long id;
    private long userId;
    /**
     * Stored as given. Nothing here trims, checks or lowercases it.
     */
    private String keyWord;
    private long uploadUserId;
    /**
     * Kept apart from voideName and name. Each of the three name fields has its own accessors and
     * never falls back to another.
     */
    private String voideBeforname;
    /**
     * The URL fields voideUrl, ldvoideUrl, hdvoideUrl and sdvoideUrl are independent. Only
     * voideUrl comes from the constructor; the others stay null until their setters run.
     */
    private String ldvoideUrl;
    private String hdvoideUrl;
    private String contextType;
    /**
     * A plain long with no unit or range enforced here, separate from the text field lastPlaytime.
     */
    private long playTime;
    private String sdvoideUrl;
    /**
     * Any int is accepted; the class gives the values no meaning.
     */
    private int complete;

    private String lastPlaytime;//最近播放时间

    /**
     * Another long counter, unrelated in this class to playTime or lastPlaytime.
     */
    private long whenLong;
    private String voideUrl;
    private String voideName;
    /**
     * channer0 and channer1 are plain ints with no link to each other.
     */
    private int channer0;

    public String getHdvoideUrl() {
        return hdvoideUrl;
    }

    public void setHdvoideUrl(String hdvoideUrl) {
        this.hdvoideUrl = hdvoideUrl;
    }

    /**
     * Like createTime, this is kept as text and never parsed.
     */
    private String addTime;
    private String suffix;
    private int channer1;

    public String getSdvoideUrl() {
        return sdvoideUrl;
    }

    public void setSdvoideUrl(String sdvoideUrl) {
        this.sdvoideUrl = sdvoideUrl;
    }

    /**
     * UI flags read through isChecked()/isEdit(). They are not transient, so Java serialization
     * writes them along with the data.
     */
    private boolean isChecked;
    private boolean isEdit;
    private String createTime;

    public String getLdvoideUrl() {
        return ldvoideUrl;
    }

    public void setLdvoideUrl(String ldvoideUrl) {
        this.ldvoideUrl = ldvoideUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Read only by getName/setName. The constructor's name argument goes to voideName, not here.
     */
    private String name;

    /**
     * The only constructor, so every instance needs these four values. A call such as new
     * VideoRecordEntity(5, "clip", url, img) leaves userId at 0, complete at 0 and all other
     * strings null.
     */
    public VideoRecordEntity(long id, String voideName, String voideUrl, String voideImgUrl) {
        this.id = id;
        this.voideName = voideName;
        this.voideUrl = voideUrl;
        this.voideImgUrl = voideImgUrl;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
    }

    /**
     * Declared after the constructor but still assigned by it, because Java field order does not
     * limit use within constructors.
     */
    private String voideImgUrl;

    public int getChanner0() {
        return channer0;
    }

    public void setChanner0(int channer0) {
        this.channer0 = channer0;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public String getVoideUrl() {
        return voideUrl;
    }

    public void setVoideUrl(String voideUrl) {
        this.voideUrl = voideUrl;
    }

    public String getVoideName() {
        return voideName;
    }

    public void setVoideName(String voideName) {
        this.voideName = voideName;
    }

    public String getLastPlaytime() {
        return lastPlaytime;
    }

    public void setLastPlaytime(String lastPlaytime) {
        this.lastPlaytime = lastPlaytime;
    }

    public long getWhenLong() {
        return whenLong;
    }

    public void setWhenLong(long whenLong) {
        this.whenLong = whenLong;
    }

    public int getChanner1() {
        return channer1;
    }

    public void setChanner1(int channer1) {
        this.channer1 = channer1;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public long getUploadUserId() {
        return uploadUserId;
    }

    public void setUploadUserId(long uploadUserId) {
        this.uploadUserId = uploadUserId;
    }

    public String getVoideBeforname() {
        return voideBeforname;
    }

    public void setVoideBeforname(String voideBeforname) {
        this.voideBeforname = voideBeforname;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getContextType() {
        return contextType;
    }

    public void setContextType(String contextType) {
        this.contextType = contextType;
    }

    public long getPlayTime() {
        return playTime;
    }

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }



    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }


    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public String getVoideImgUrl() {
        return voideImgUrl;
    }

    public void setVoideImgUrl(String voideImgUrl) {
        this.voideImgUrl = voideImgUrl;
    }

}
