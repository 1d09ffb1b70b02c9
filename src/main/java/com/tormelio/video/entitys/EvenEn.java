/*
 * Groups three small payload classes with public fields set in their constructors: live stream
 * status with a notify id, an expert follow change with a code, and a download percentage. The
 * outer class has a private constructor, so only the nested classes are created.
 */
package com.tormelio.video.entitys;

public class EvenEn{

  private EvenEn(){}

  //直播状态
  public static class RefreshLiveStatus {
    public boolean isLiveOpen;  //直播状态
    public boolean isLiveBegin; //直播开始状态
    public int notifyId;  //id

    public RefreshLiveStatus(boolean isLiveOpen, boolean isLiveBegin, int notifyId){
      this.isLiveOpen = isLiveOpen;
      this.isLiveBegin = isLiveBegin;
      this.notifyId = notifyId;

    }

  }

  public static class refreshAttentionExpert{
    public long expertId;
    public boolean isAttention;
    public long code;

    public refreshAttentionExpert(long expertId, boolean isAttention, long code){
      this.expertId = expertId;
      this.isAttention = isAttention;
      this.code = code;
    }

  }

  public static class EventDownloadPercent {
    public int percent;

    public EventDownloadPercent(int percent){
      this.percent = percent;
    }

  }
}
