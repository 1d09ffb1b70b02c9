/*
 * Describes a channel parsed by Gson and stored through DbEntity, with JSON "id" kept in netId
 * apart from the local row id. EntityConverter maps it to and from Channel, where this netId
 * matches Channel's channel id, not Channel's own netId.
 */
package com.tormelio.video.entitys;

import com.google.gson.annotations.SerializedName;

public class AllChannel extends DbEntity {

    /**
     * id : 2
     * channelName : 三亚
     * addTime : 2017-09-25 12:01:26
     * isFixed : 0
     * sortIndex : 1
     */
    @SerializedName("id") private int netId;
    private String channelName;
    private String addTime;
    private int isFixed;
    private int sortIndex;
    /**
     * Leaves addTime null and isFixed and sortIndex at 0.
     */
    public AllChannel(int netId,String channelName){
        this.netId = netId;
        this.channelName = channelName;
    }

    public AllChannel(){}

    public int getNetId() {
        return netId;
    }

    public void setNetId(int netId) {
        this.netId = netId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public int getIsFixed() {
        return isFixed;
    }

    public void setIsFixed(int isFixed) {
        this.isFixed = isFixed;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

}
