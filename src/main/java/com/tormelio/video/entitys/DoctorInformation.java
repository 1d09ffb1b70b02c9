/*
 * Holds a Doctor with play, like, follow and comment counts and a follow flag, filled by Gson from
 * the field names as spelled. On the detail path, EntityConverter.toVideoEntityFromDetail sets
 * only doctor and orFollow here, so these counts stay 0.
 */
package com.tormelio.video.entitys;

import java.io.Serializable;

/*doctor is DOCTOR 医生信息*/
public class DoctorInformation implements Serializable {

    /**
     * doctor : {"id":27,"name":"有","hospitalName":"医院","voideUserId":"pc视频用户id"}
     * playrCount : 12
     * likesCount : 1
     * followCount : 0
     * orFollow : false
     * commentCount : 1
     */

    private Doctor doctor;
    private int playrCount;
    private int likesCount;
    private int followCount;
    private boolean orFollow;
    private int commentCount;

    public Doctor getDoctor() {
        return doctor;
    }

    public void setDoctor(Doctor doctor) {
        this.doctor = doctor;
    }

    public int getPlayrCount() {
        return playrCount;
    }

    public void setPlayrCount(int playrCount) {
        this.playrCount = playrCount;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getFollowCount() {
        return followCount;
    }

    public void setFollowCount(int followCount) {
        this.followCount = followCount;
    }

    public boolean isOrFollow() {
        return orFollow;
    }

    public void setOrFollow(boolean orFollow) {
        this.orFollow = orFollow;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }
}
