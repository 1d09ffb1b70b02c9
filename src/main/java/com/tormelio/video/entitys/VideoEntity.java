/*
 * Represents one video item with its name, its image and playback addresses at several quality
 * levels, and counts and doctor details. Gson maps the JSON key "id" to netId and "doctor" to
 * doctorInformation. getVideoAddress(boolean) chooses an hd or ld address and falls back to
 * voideUrl. The derived getters return the larger play count, a ten-character prefix of addTime
 * and a doctor id that falls back to 0. getVideoList builds twenty sample entries through the
 * three-argument constructor.
 */
package com.tormelio.video.entitys;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.p.library.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频
 */
public class VideoEntity implements Serializable {
    /**
     * whenLong and timeNow each have a plain getter here, with no fallback between them.
     */
    private long whenLong;

    /**
     * Gson reads and writes this field under the JSON key "id", not "netId".
     */
    @SerializedName("id")
    private long netId;

    private String voideName;
    private String voideUrl;
    private String sdvoideUrl;
    private String ldvoideUrl;
    /**
     * getVideoAddress(boolean) chooses only between hdvoideUrl and ldvoideUrl, then falls back to
     * voideUrl; sdvoideUrl is reachable only through its own getter.
     */
    private String hdvoideUrl;

    private String voideImgUrl;
    private long uploadUserId;
    private String addTime;
    private long timeNow;
    private int likeCount;
    private int palyCount;
    private String doctorName;
    private int playerCount;
    private int commentCount;


    /**
     * Serialized under the key "doctor"; getDoctorId goes through this object to reach the
     * doctor's user id.
     */
    @SerializedName("doctor")
    private DoctorInformation doctorInformation;

    /**
     * Declared explicitly because the three-argument constructor below removes Java's implicit
     * no-argument one.
     */
    public VideoEntity() {
    }

    public DoctorInformation getDoctorInformation() {
        return doctorInformation;
    }

    public void setDoctorInformation(DoctorInformation doctorInformation) {
        this.doctorInformation = doctorInformation;
    }

    public int getCommentCount() {
        return commentCount;
    }

    /**
     * Pre-increments, so the new value is stored and returned. Example: likeCount 4 becomes 5 and
     * 5 is returned.
     */
    public int addLikeCount1() {
        return ++likeCount;
    }

    public long getDoctorId() {
        // Returns 0 when either link in the chain is null; otherwise it returns the nested
        // Doctor's getUserId.
        return (doctorInformation == null || doctorInformation.getDoctor() == null) ? 0 : doctorInformation.getDoctor().getUserId();
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public String getAddTime() {
        return addTime;
    }

    public String getAddTime0_10() {
        // Keeps the first 10 characters when addTime has at least 10. Shorter, empty or null
        // values come back unchanged. Example: "abcdefghijkl" returns "abcdefghij", and "abc"
        // returns "abc".
        return !TextUtils.isEmpty(addTime) && addTime.length() >= 10 ? addTime.substring(0, 10) : addTime;
    }

    public int getPlayerCount() {
        // Returns the larger of the two play counts. Example: playerCount 3 and palyCount 8
        // returns 8.
        return playerCount > palyCount ? playerCount : palyCount;
    }

    public void setPlayerCount(int playerCount) {
        this.playerCount = playerCount;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public long getTimeNow() {
        return timeNow;
    }

    public long getWhenLong() {
        return whenLong;
    }

    public void setWhenLong(long whenLong) {
        this.whenLong = whenLong;
    }

    public void setTimeNow(long timeNow) {
        this.timeNow = timeNow;
    }

    public String getVideoName() {
        return voideName;
    }

    public void setVideoName(String voideName) {
        this.voideName = voideName;
    }

    /**
     * videoUrl fills both voideUrl and ldvoideUrl, while hdvoideUrl gets a fixed address. A
     * doctorInformation holding a new Doctor is attached so that getDoctorId reaches
     * Doctor.getUserId instead of stopping at null.
     */
    public VideoEntity(String videoUrl, String imgUrl, String voideName) {
        this.voideUrl = videoUrl;
        this.ldvoideUrl = videoUrl;
        this.hdvoideUrl = "http://113.207.0.51/ws.acgvideo.com/2/08/3609490-1.mp4?wsTime=1486631683&wsSecret2=bfff1315c54bfe980e5203669bfe68cb&oi=1909360901&rate=140&wshc_tag=0&wsts_tag=589c0fe9&wsid_tag=71ce8905&wsiphost=ipdbm";
        this.voideImgUrl = imgUrl;
        this.voideName = voideName;
        doctorInformation = new DoctorInformation();
        doctorInformation.setDoctor(new Doctor());
    }

    public long getNetId() {
        return netId;
    }

    public void setNetId(long netId) {
        this.netId = netId;
    }

    public long getUploadUserId() {
        return uploadUserId;
    }

    public void setUploadUserId(long uploadUserId) {
        this.uploadUserId = uploadUserId;
    }

    public String getVideoAddress() {
        return voideUrl;
    }

    public String getVideoAddress(boolean isHd) {
        // An empty or null quality address falls back to voideUrl. For an entry built by the
        // three-argument constructor, false returns the given URL and true returns the fixed hd
        // address.
        String address = isHd ? hdvoideUrl : ldvoideUrl;
        if (TextUtils.isEmpty(address)) {
            address = voideUrl;
        }
        Logger.debug(address);
        return address;
    }

    public String getVideoSource(boolean isHd) {
        // Returns the label for the requested quality, logs it, and returns it; no field is read.
        String source = isHd ? "高清" : "流畅";
        Logger.debug(source);
        return source;
    }

    public String getSdvoideUrl() {
        return sdvoideUrl;
    }

    public void setSdvoideUrl(String sdvoideUrl) {
        this.sdvoideUrl = sdvoideUrl;
    }

    public String getLdvoideUrl() {
        return ldvoideUrl;
    }

    public void setLdvoideUrl(String ldvoideUrl) {
        this.ldvoideUrl = ldvoideUrl;
    }

    public String getHdvoideUrl() {
        return hdvoideUrl;
    }

    public void setHdvoideUrl(String hdvoideUrl) {
        this.hdvoideUrl = hdvoideUrl;
    }

    public void setVideoAddress(String videoAddress) {
        this.voideUrl = videoAddress;
    }

    public String getVideoImg() {
        return voideImgUrl;
    }

    public void setVideoImg(String videoImg) {
        this.voideImgUrl = videoImg;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public static List<VideoEntity> getVideoList() {
        List<VideoEntity> list = new ArrayList<>();
        // Builds exactly 20 entries. Indices 0, 1 and 2 each get their own address, image and
        // name. Indices 3 to 19 share one address and image and are named "测试 " followed by the
        // index.
        for (int i = 0; i < 20; i++) {
            if (i == 0) {
                list.add(new VideoEntity("http://zv.3gv.ifeng.com/live/zhongwen800k.m3u8", "http://www.zhiboo.net/allimg/161127/2110035011-0.jpg", "凤凰卫视直播  "));
            } else if (i == 1) {
                list.add(new VideoEntity("http://img.veehui.com/medicalres/video/00_0001_2013-07-19_180420.mp4", "http://img01.taopic.com/160827/240369-160RFK03258.jpg", "医疗视频"));
            } else if (i == 2) {
                list.add(new VideoEntity("http://img.veehui.com/medicalres/video/%E6%97%A0%E5%88%87%E5%8F%A3%E7%9B%B4%E8%82%A0%E7%99%8C%E6%A0%B9%E6%B2%BB%E6%9C%AF.wmv", "http://img0.imgtn.bdimg.com/it/u=2091426873,1272525585&fm=15&gp=0.jpg", "医疗视频222"));
            } else {
                list.add(new VideoEntity("http://123.147.165.12:9999/112.253.22.157/17/z/z/y/u/zzyuasjwufnqerzvyxgkuigrkcatxr/hc.yinyuetai.com/D046015255134077DDB3ACA0D7E68D45.flv",
                        "http://i0.hdslb.com/bfs/archive/ac6ad98e868f313a332eb757634ddc9fcd5d7753.jpg@.webp", "测试 " + i));
            }
        }
        return list;
    }
}
