/*
 * Read-only model of one comment with the commenter's avatar, name, time and text, all kept as
 * plain strings. It has only getters, so the fields are set directly by whatever builds it.
 */
package com.tormelio.video.entitys;

import java.io.Serializable;

/**
 * 评论
 */
public class CommentEntity implements Serializable {

    /**
     * headImg : 评论人头像
     * name : 评论人
     * time : 2017-10-13 15:27:41
     * content : 评论内容
     */
    private String headImg;
    private String name;
    private String time;
    private String content;

    public String getHeadImg() {
        return headImg;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }
}
