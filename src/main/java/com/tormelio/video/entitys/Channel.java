/*
 * Models a channel read from JSON and stored through DbEntity, with two ids: netId from JSON "id"
 * and a channel id held in channerId, read and written through getChannelId and setChannelId.
 * Equality and hashing use only the channel id and the name, so channels that differ in netId or
 * sortIndex can still be equal. getChannelName turns a null name into "" and stores it, so equals
 * and hashCode never see a null name.
 */
package com.tormelio.video.entitys;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/*频道*/
public class Channel extends DbEntity {

    /**
     * Builds an entry with netId, channel id and sortIndex all set to -1 and isFixed set to 1;
     * each call returns a new object, but all of them are equal because their id and name match.
     */
    public static Channel getSuggestChannel() {
        Channel suggestChannel = new Channel();
        suggestChannel.setNetId(-1);
        suggestChannel.setChannelId(-1);
        suggestChannel.setSortIndex(-1);
        suggestChannel.setChannelName("推荐");
        suggestChannel.setIsFixed(1);

        return suggestChannel;
    }



    /**
     * id : 2
     * channerId : 1
     * channelName : tech
     * addTime : 2017-10-13 15:27:41
     * isFixed : 0
     * sortIndex : 1
     */
    @SerializedName("id") private int netId;
    private int channerId;
    private String channelName;
    private String addTime;
    private int isFixed;
    private int sortIndex;

    public Channel() {
    }

    public Channel(int netId,String channelName){
        this.netId = netId;
        this.channelName = channelName;
    }

    public int getChannelId() {
        return channerId;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }


    public void setChannelId(int channelId) {
        this.channerId = channelId;
    }

    public int getNetId() {
        return netId;
    }

    public void setNetId(int netId) {
        this.netId = netId;
    }

    public String getChannelName() {
        if (channelName == null) {
            channelName = "";
        }
        return channelName;
    }

    public int getIsFixed() {
        return isFixed;
    }

    public void setIsFixed(int isFixed) {
        this.isFixed = isFixed;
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

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Channel){
            Channel that = (Channel) obj;
            // TextUtils.equals also counts two null names as equal, though the getter never
            // returns null.
            return this.getChannelId() == that.getChannelId() && TextUtils.equals(this.getChannelName(), that.getChannelName());
        }
        // Any object that is not a Channel falls back to the base class equals.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // From the same two fields as equals.
        return 31 * getChannelId() + getChannelName().hashCode();
    }

    @Override
    public String toString() {
        return "Channel{" +
                "netId=" + netId +
                ", channerId=" + channerId +
                ", channelName='" + channelName + '\'' +
                ", addTime='" + addTime + '\'' +
                ", isFixed=" + isFixed +
                ", sortIndex=" + sortIndex +
                '}';
    }
}
