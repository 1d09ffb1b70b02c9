/*
 * Serializable model of a doctor with department, specialty, grade, portrait, name, hospital and a
 * numeric user id. The JSON key voideUserId is mapped onto userId. Instances come either from a
 * mapper through the no-argument constructor or from the full constructor. userId is the only
 * field with a setter.
 */
package com.tormelio.video.entitys;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/*医生*/
public class Doctor implements Serializable {

    /**
     * departmentName : 科室
     * special : 专业
     * gradeName : 等级
     * portraitUrl : 头像
     * name : 姓名
     * hospitalName : 医院名
     * voideUserId : pc视频用户id
     */
    private String departmentName;
    private String special;
    private String gradeName;
    private String portraitUrl;
    private String name;
    private String hospitalName;
    /**
     * The doctor's video user id, the id that follows and the expert detail use.
     */
    @SerializedName("voideUserId")
    private long userId;

    /**
     * Leaves every string null and userId at 0 until the fields are filled.
     */
    public Doctor() {
    }

    /**
     * Sets every field, with the arguments in the same order as the fields are declared.
     */
    public Doctor(String departmentName, String special, String gradeName, String portraitUrl,
                  String name, String hospitalName, long userId) {
        this.departmentName = departmentName;
        this.special = special;
        this.gradeName = gradeName;
        this.portraitUrl = portraitUrl;
        this.name = name;
        this.hospitalName = hospitalName;
        this.userId = userId;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public String getGradeName() {
        return gradeName;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public String getName() {
        return name;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * The only way to change a field after construction.
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }
}
