/*
 * Holds one video entry together with details of its uploader, such as education, hospital and
 * department ids, work years, achievement, grade and specialty. It also has two boolean flags,
 * isEdit and isChecked, which have plain accessors. Its only constructor sets the id, image
 * address, name and video name; every other field keeps its Java default (0, false or null) until
 * its setter is called. Because no no-argument constructor is declared, the class cannot be
 * created with new VideoLeaveEntity().
 */
package com.tormelio.video.entitys;

import java.io.Serializable;

public class VideoLeaveEntity implements Serializable {

    /**
     * channer0 and channer1 are plain ints here, whereas VideoDetailEntity.VideoBean types its
     * later channer fields as Object.
     */
    private int channer0;
    private String education;
    private String addTime;
    private int id;
    /**
     * Several fields use snake_case names, such as hospital_id, and their accessors keep the
     * underscore.
     */
    private int hospital_id;
    private int department_id;
    private int work_year;
    private String achievement;
    private int user_id;
    private String voideName;
    private String voideImgUrl;
    /**
     * onRead is an int, not a boolean, so any value is accepted.
     */
    private int onRead;
    /**
     * whenLong is a long, unlike the int counters here, and has no fallback logic.
     */
    private long whenLong;
    private int channer1;
    private String keyWord;
    private int uploadUserId;
    private int grade;
    private String name;
    private String suffix;
    private String special;
    private String voideUrl;
    private String voideBeforname;
    private String contextType;
    /**
     * Both flags default to false; setEdit and setChecked overwrite them directly with no other
     * side effect.
     */
    private boolean isEdit;
    private boolean isChecked;

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * The parameter is named checked, but it writes the field isChecked; the isChecked() getter
     * reads it back.
     */
    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
    }

    public int getChanner0() {
        return channer0;
    }

    public void setChanner0(int channer0) {
        this.channer0 = channer0;
    }

    /**
     * Only these four fields are set. For example, new VideoLeaveEntity(7, img, n, v) leaves
     * voideUrl null and grade 0 until their setters run.
     */
    public VideoLeaveEntity(int id, String voideImgUrl, String name, String voideName) {
        this.id = id;
        this.voideImgUrl = voideImgUrl;
        this.name = name;
        this.voideName = voideName;
    }


    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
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

    public int getDepartment_id() {
        return department_id;
    }

    public void setDepartment_id(int department_id) {
        this.department_id = department_id;
    }

    public String getAchievement() {
        return achievement;
    }

    public void setAchievement(String achievement) {
        this.achievement = achievement;
    }

    public String getVoideName() {
        return voideName;
    }

    public void setVoideName(String voideName) {
        this.voideName = voideName;
    }

    public long getWhenLong() {
        return whenLong;
    }

    public void setWhenLong(long whenLong) {
        this.whenLong = whenLong;
    }

    public int getWork_year() {
        return work_year;
    }

    public void setWork_year(int work_year) {
        this.work_year = work_year;
    }

    public int getOnRead() {
        return onRead;
    }

    public void setOnRead(int onRead) {
        this.onRead = onRead;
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

    public int getHospital_id() {
        return hospital_id;
    }

    public void setHospital_id(int hospital_id) {
        this.hospital_id = hospital_id;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public int getUploadUserId() {
        return uploadUserId;
    }

    public void setUploadUserId(int uploadUserId) {
        this.uploadUserId = uploadUserId;
    }

    public String getSpecial() {
        return special;
    }

    public void setSpecial(String special) {
        this.special = special;
    }

    public String getVoideBeforname() {
        return voideBeforname;
    }

    public void setVoideBeforname(String voideBeforname) {
        this.voideBeforname = voideBeforname;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getContextType() {
        return contextType;
    }

    public void setContextType(String contextType) {
        this.contextType = contextType;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVoideImgUrl() {
        return voideImgUrl;
    }

    public void setVoideImgUrl(String voideImgUrl) {
        this.voideImgUrl = voideImgUrl;
    }
}
