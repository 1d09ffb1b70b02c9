/*
 * Converts between entity types: three list and detail shapes into a VideoEntity, an Expert into a
 * Doctor, and a Channel to an AllChannel and back, plus a count formatter for display. Each
 * converter builds a new target and copies fields across, so anything the source lacks is not set.
 * No converter checks its argument, so a null source throws NullPointerException.
 */
package com.tormelio.video.util;

import com.tormelio.video.entitys.AllChannel;
import com.tormelio.video.entitys.Channel;
import com.tormelio.video.entitys.Doctor;
import com.tormelio.video.entitys.DoctorInformation;
import com.tormelio.video.entitys.Expert;
import com.tormelio.video.entitys.VideoDetailEntity;
import com.tormelio.video.entitys.VideoEntity;
import com.tormelio.video.entitys.VideoLeaveEntity;
import com.tormelio.video.entitys.VideoRecordEntity;

public class EntityConverter {

    /**
     * Copies the id, URL, name, duration and cover image; the playback position and the quality
     * URLs are not set.
     */
    public static VideoEntity toVideoEntityFromLeave(VideoLeaveEntity videoLeaveEntity){
        VideoEntity videoEntity = new VideoEntity();
        videoEntity.setNetId(videoLeaveEntity.getId());
        videoEntity.setVideoAddress(videoLeaveEntity.getVoideUrl());
        videoEntity.setVideoName(videoLeaveEntity.getVoideName());
        videoEntity.setWhenLong(videoLeaveEntity.getWhenLong());
        videoEntity.setVideoImg(videoLeaveEntity.getVoideImgUrl());
        return videoEntity;
    }

    public static VideoEntity toVideoEntityFromRecord(VideoRecordEntity videoRecordEntity){
        VideoEntity videoEntity = new VideoEntity();
        videoEntity.setNetId(videoRecordEntity.getId());
        videoEntity.setVideoAddress(videoRecordEntity.getVoideUrl());
        videoEntity.setVideoName(videoRecordEntity.getVoideName());
        videoEntity.setWhenLong(videoRecordEntity.getWhenLong());
        videoEntity.setLdvoideUrl(videoRecordEntity.getLdvoideUrl());
        videoEntity.setHdvoideUrl(videoRecordEntity.getHdvoideUrl());
        videoEntity.setSdvoideUrl(videoRecordEntity.getSdvoideUrl());

        // Only an unfinished record gets a resume position: playTime is multiplied by 1000, so 95
        // becomes 95000. Casting to long before the multiply keeps the product from overflowing an
        // int. When complete is 1, no position is set.
        if(videoRecordEntity.getComplete() != 1){
            videoEntity.setTimeNow(((long) videoRecordEntity.getPlayTime())*1000);
        }
        videoEntity.setVideoImg(videoRecordEntity.getVoideImgUrl());
        return videoEntity;
    }

    /**
     * Needs non-null getVideo(); without getDoctor() the doctor name stays unset. Counts go onto
     * the VideoEntity, not onto the DoctorInformation.
     */
    public static VideoEntity toVideoEntityFromDetail(VideoDetailEntity videoDetailEntity){

        VideoEntity videoEntity = new VideoEntity();
        // Only the doctor and the follow flag go into this object, which is attached to the video
        // at the end.
        DoctorInformation information = new DoctorInformation();

        information.setDoctor(videoDetailEntity.getDoctor());
        VideoDetailEntity.VideoBean videoBean = videoDetailEntity.getVideo();

        videoEntity.setAddTime(videoBean.getAddTime());
        if (videoDetailEntity.getDoctor() != null) videoEntity.setDoctorName(videoDetailEntity.getDoctor().getName());
        videoEntity.setNetId(videoBean.getId());
        videoEntity.setPlayerCount(videoDetailEntity.getPlayrCount());
        videoEntity.setLikeCount(videoDetailEntity.getLikesCount());
        information.setOrFollow(videoDetailEntity.getOrFollow());
        videoEntity.setUploadUserId(videoBean.getUploadUserId());

        videoEntity.setVideoAddress(videoBean.getVoideUrl());
        videoEntity.setVideoName(videoBean.getVoideName());
        videoEntity.setWhenLong(videoBean.getWhenLong());
        videoEntity.setVideoImg(videoBean.getVoideImgUrl());

        videoEntity.setDoctorInformation(information);

        return videoEntity;
    }

    /**
     * The seven values go to the Doctor constructor by position, so their order must match it. The
     * last one is voideUserId, or the expert's server id when voideUserId is 0; for example,
     * voideUserId 0 and id 27 pass 27.
     */
    public static Doctor toDoctor(Expert expert){
        return new Doctor(expert.getDepartmentName(),expert.getSpecial(),expert.getGradeName(),
                expert.getPortraitUrl(),expert.getName(),expert.getHospitalName(),expert.getVoideUserId() == 0 ? expert.getId() : expert.getVoideUserId()
                );
    }

    /**
     * Channel's channel id, not its netId, becomes the AllChannel netId; addTime, isFixed and
     * sortIndex are not copied.
     */
    public static AllChannel toAllChannel(Channel channel){
        AllChannel allChannel = new AllChannel();
        allChannel.setNetId(channel.getChannelId());
        allChannel.setChannelName(channel.getChannelName());
        return allChannel;
    }

    /**
     * The reverse of toAllChannel leaves the result's netId at 0. It still equals any Channel with
     * the same channel id and name, because equals ignores netId.
     */
    public static Channel toChannel(AllChannel allChannel){
        Channel channel = new Channel();
        channel.setChannelId(allChannel.getNetId());
        channel.setChannelName(allChannel.getChannelName());
        return channel;
    }

    /**
     * Counts below 10000, negatives included, print as they are. Larger counts print in units of 万
     * (ten thousand) with one truncated decimal: 123456 gives w 12 and thousand 3, so "12.3万",
     * while 120500 gives "12万" because the thousands digit is 0.
     */
    public static String formatCount(int count) {
        String s = "";
        if (count < 10000) {
            s = String.valueOf(count);
        } else {
            int w = count / 10000;
            int thousand = (count - w*10000) / 1000;
            s = w + (thousand > 0 ? "." + thousand : "") + "万";
        }
        return s;
    }

}
