/*
 * Holds the data behind one video's detail view: the video record in a nested VideoBean, its like
 * and play counts, the doctor, and a follow flag. getPlayrCount reads through to the nested
 * VideoBean's palyCount and only falls back to the outer playrCount when that value is 0.
 * VideoBean.getTimeNow falls back in a similar way, to whenLong when timeNow is not positive. So
 * video must be set before the play count is read, and a value set here is not always what comes
 * back.
 */
package com.tormelio.video.entitys;

import java.io.Serializable;

/**
 * 视频详情数据
 */
public class VideoDetailEntity implements Serializable {

    /**
     * Must be non-null before getPlayrCount is called, because that getter dereferences it with no
     * null check.
     */
    private VideoBean video;
    private int likesCount;
    private Doctor doctor;
    private int playrCount;
    /**
     * Exposed through getOrFollow and setOrFollow rather than an is-prefixed getter.
     */
    private boolean orFollow;


    public Doctor getDoctor() {
        return doctor;
    }

    public void setDoctor(Doctor doctor) {
        this.doctor = doctor;
    }

    /**
     * The nested count wins whenever it is non-zero. Example: video.palyCount 5 and playrCount 12
     * returns 5; video.palyCount 0 and playrCount 12 returns 12.
     */
    public int getPlayrCount() {
        return video.getPalyCount()!=0?video.getPalyCount():playrCount;
    }

    public boolean getOrFollow() {
        return orFollow;
    }

    public void setOrFollow(boolean orFollow) {
        this.orFollow = orFollow;
    }

    /**
     * Because of the getter's preference, a value set here is only returned while the nested
     * video's palyCount is 0.
     */
    public void setPlayrCount(int playrCount) {
        this.playrCount = playrCount;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public VideoBean getVideo() {
        return video;
    }

    public void setVideo(VideoBean video) {
        this.video = video;
    }

    /**
     * Static nested class, so it needs no outer instance. It implements Serializable because the
     * outer class holds it as a field, and Java serialization throws NotSerializableException for
     * non-serializable field values.
     */
    public static class VideoBean implements Serializable {

        private int id;
        private int uploadUserId;
        /**
         * The Object-typed fields accept any value; their getters return it as Object, so callers
         * must cast.
         */
        private Object seriesId;
        private int channer0;
        private int channer1;
        private Object channer2;
        private Object channer3;
        private Object channer4;
        private String voideName;
        private String voideUrl;
        private String keyWord;
        private String voideImgUrl;
        private String contextType;
        private long whenLong;
        private Object voideType;
        private String addTime;
        /**
         * This count takes priority over the outer playrCount in VideoDetailEntity.getPlayrCount
         * whenever it is non-zero.
         */
        private int palyCount;
        private Object doctor;
        private Object Suffix;
        private Object suffix;
        /**
         * A value of zero or below means "not set" to getTimeNow, which then uses whenLong
         * instead.
         */
        private long timeNow;

        public long getTimeNow() {
            // Example: timeNow 0 and whenLong 300 returns 300; timeNow 120 returns 120 whatever
            // whenLong holds. A negative timeNow falls back the same way as zero.
            return timeNow<=0L?getWhenLong():timeNow;
        }

        public void setTimeNow(long timeNow) {
            this.timeNow = timeNow;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getUploadUserId() {
            return uploadUserId;
        }

        public void setUploadUserId(int uploadUserId) {
            this.uploadUserId = uploadUserId;
        }

        public Object getSeriesId() {
            return seriesId;
        }

        public void setSeriesId(Object seriesId) {
            this.seriesId = seriesId;
        }

        public int getChanner0() {
            return channer0;
        }

        public void setChanner0(int channer0) {
            this.channer0 = channer0;
        }

        public int getChanner1() {
            return channer1;
        }

        public void setChanner1(int channer1) {
            this.channer1 = channer1;
        }

        public Object getChanner2() {
            return channer2;
        }

        public void setChanner2(Object channer2) {
            this.channer2 = channer2;
        }

        public Object getChanner3() {
            return channer3;
        }

        public void setChanner3(Object channer3) {
            this.channer3 = channer3;
        }

        public Object getChanner4() {
            return channer4;
        }

        public void setChanner4(Object channer4) {
            this.channer4 = channer4;
        }

        public String getVoideName() {
            return voideName;
        }

        public void setVoideName(String voideName) {
            this.voideName = voideName;
        }

        public String getVoideUrl() {
            return voideUrl;
        }

        public void setVoideUrl(String voideUrl) {
            this.voideUrl = voideUrl;
        }

        public String getKeyWord() {
            return keyWord;
        }

        public void setKeyWord(String keyWord) {
            this.keyWord = keyWord;
        }

        public String getVoideImgUrl() {
            return voideImgUrl;
        }

        public void setVoideImgUrl(String voideImgUrl) {
            this.voideImgUrl = voideImgUrl;
        }

        public String getContextType() {
            return contextType;
        }

        public void setContextType(String contextType) {
            this.contextType = contextType;
        }

        public long getWhenLong() {
            return whenLong;
        }

        public void setWhenLong(long whenLong) {
            this.whenLong = whenLong;
        }

        public Object getVoideType() {
            return voideType;
        }

        public void setVoideType(Object voideType) {
            this.voideType = voideType;
        }

        public String getAddTime() {
            return addTime;
        }

        public void setAddTime(String addTime) {
            this.addTime = addTime;
        }

        public int getPalyCount() {
            return palyCount;
        }

        public void setPalyCount(int palyCount) {
            this.palyCount = palyCount;
        }

        public Object getDoctor() {
            return doctor;
        }

        public void setDoctor(Object doctor) {
            this.doctor = doctor;
        }

        public Object getSuffix() {
            return suffix;
        }

        public void setSuffix(Object suffix) {
            this.suffix = suffix;
        }

        /**
         * Declared after the other fields, with its own plain accessor pair.
         */
        private String voideBeforName;

        public String getVoideBeforName() {
            return voideBeforName;
        }

        public void setVoideBeforName(String voideBeforName) {
            this.voideBeforName = voideBeforName;
        }
    }
}
