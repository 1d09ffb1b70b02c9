package com.tormelio.video.entitys;

/**
 * Extras of a push notification. type 1 is a live notice.
 */
public class JpushEntity {

    /**
     * type : 1
     * liveOpen : true
     * liveBegin : false
     */
    private int type;
    private boolean liveOpen;
    private boolean liveBegin;

    public int getType() {
        return type;
    }

    public boolean isLiveOpen() {
        return liveOpen;
    }

    public boolean isLiveBegin() {
        return liveBegin;
    }
}
