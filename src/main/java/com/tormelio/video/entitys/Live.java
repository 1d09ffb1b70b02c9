/*
 * Holds one live channel's name, remark, stream name, image address and a set of playback
 * addresses split by quality and protocol, as a Serializable bean that can be passed whole.
 * hasLive is the only method with logic: it reports whether both the sd and hd rtmp addresses are
 * present. Every other member is a plain getter or setter with no validation, so any String field
 * stays null and the int fields stay 0 until set.
 */
package com.tormelio.video.entitys;

import android.text.TextUtils;

import java.io.Serializable;

public class Live implements Serializable {

    /**
     * Defaults to 0 until setId is called; nothing here checks that it is unique or positive.
     */
    private int id;
    private String liveName;
    private String remark;
    /**
     * The flv addresses are kept apart from the rtmp ones, and hasLive never looks at them, so a
     * channel with only flv addresses still reports no live stream.
     */
    private String sdflvUrl;
    private String hdflvUrl;
    private String sdrtmpUrl;
    private String hdrtmpUrl;
    /**
     * Four "beforelive" addresses at ld, sd, hd and fhd levels; like the flv pair, none of them
     * affects hasLive.
     */
    private String sdbeforeliveUrl;
    private String hdbeforeliveUrl;
    private String fhdbeforeliveUrl;
    private String ldbeforeliveUrl;
    private String streamName;
    private String upafterName;
    private String upafterPostfix;
    private String liveImgUrl;

    public String getSdrtmpUrl() {
        return sdrtmpUrl;
    }

    public void setSdrtmpUrl(String sdrtmpUrl) {
        this.sdrtmpUrl = sdrtmpUrl;
    }

    public String getHdrtmpUrl() {
        return hdrtmpUrl;
    }

    public void setHdrtmpUrl(String hdrtmpUrl) {
        this.hdrtmpUrl = hdrtmpUrl;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    /**
     * Declared between the accessors but behaves like any other field: it defaults to 0.
     */
    private int startTag;


    public int getStartTag() {
        return startTag;
    }

    /**
     * The token argument is stored unchanged as startTag, with no range check.
     */
    public void setStartTag(int token) {
        this.startTag = token;
    }

    public String getLiveName() {
        return liveName;
    }

    public void setLiveName(String liveName) {
        this.liveName = liveName;
    }

    /**
     * TextUtils.isEmpty is true for null or a zero-length string, so both rtmp addresses must be
     * non-empty. Example: sdrtmpUrl set and hdrtmpUrl null gives false; both set gives true.
     */
    public boolean hasLive() {
        return !TextUtils.isEmpty(this.sdrtmpUrl) && !TextUtils.isEmpty(this.hdrtmpUrl);
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getLdbeforeliveUrl() {
        return ldbeforeliveUrl;
    }

    public void setLdbeforeliveUrl(String ldbeforeliveUrl) {
        this.ldbeforeliveUrl = ldbeforeliveUrl;
    }

    public String getSdbeforeliveUrl() {
        return sdbeforeliveUrl;
    }

    public void setSdbeforeliveUrl(String sdbeforeliveUrl) {
        this.sdbeforeliveUrl = sdbeforeliveUrl;
    }

    public String getHdbeforeliveUrl() {
        return hdbeforeliveUrl;
    }

    public void setHdbeforeliveUrl(String hdbeforeliveUrl) {
        this.hdbeforeliveUrl = hdbeforeliveUrl;
    }

    public String getFhdbeforeliveUrl() {
        return fhdbeforeliveUrl;
    }

    public void setFhdbeforeliveUrl(String fhdbeforeliveUrl) {
        this.fhdbeforeliveUrl = fhdbeforeliveUrl;
    }

    public String getSdflvUrl() {
        return sdflvUrl;
    }

    public void setSdflvUrl(String sdflvUrl) {
        this.sdflvUrl = sdflvUrl;
    }

    public String getHdflvUrl() {
        return hdflvUrl;
    }

    public void setHdflvUrl(String hdflvUrl) {
        this.hdflvUrl = hdflvUrl;
    }

    public String getUpafterName() {
        return upafterName;
    }

    public void setUpafterName(String upafterName) {
        this.upafterName = upafterName;
    }

    public String getUpafterPostfix() {
        return upafterPostfix;
    }

    public void setUpafterPostfix(String upafterPostfix) {
        this.upafterPostfix = upafterPostfix;
    }

    public String getLiveImgUrl() {
        return liveImgUrl;
    }

    public void setLiveImgUrl(String liveImgUrl) {
        this.liveImgUrl = liveImgUrl;
    }

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

}
