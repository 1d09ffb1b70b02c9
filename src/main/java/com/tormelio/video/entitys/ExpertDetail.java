package com.tormelio.video.entitys;

import java.util.List;

/**
 * 专家详情
 */
public class ExpertDetail {

    /**
     * doctor : {"departmentName":"科室","name":"姓名","hospitalName":"医院","voideUserId":27}
     * followCount : 0
     * likesCount : 1
     * orFollow : false
     * voide : [视频]
     */
    private Doctor doctor;
    private int followCount;
    private int likesCount;
    private boolean orFollow;
    /**
     * The field name matches the JSON key "voide" (as in Test); the accessor calls it video.
     */
    private List<VideoEntity> voide;

    public Doctor getDoctor() {
        return doctor;
    }

    public int getFollowCount() {
        return followCount;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public boolean isOrFollow() {
        return orFollow;
    }

    public void setOrFollow(boolean orFollow) {
        this.orFollow = orFollow;
    }

    public List<VideoEntity> getVideo() {
        return voide;
    }
}
