/*
 * Lists search results as rows with a thumbnail, the title, a line with the doctor's name, play
 * count and add time, and the formatted duration. Tapping a row opens the video detail screen with
 * the entity and the row's thumbnail view.
 */
package com.tormelio.video.adapter;

import android.view.View;
import android.widget.ImageView;

import com.tormelio.video.R;
import com.tormelio.video.activity.AppBaseActivity;
import com.tormelio.video.activity.VideoDetailActivity;
import com.tormelio.video.entitys.VideoEntity;
import com.p.library.util.TimeUtils;
import com.p.library.widget.recycler.BaseRecyclerAdapter;
import com.p.library.widget.recycler.BaseViewHolder;

/**
 * 搜索
 */
public class SearchVideoAdapter extends BaseRecyclerAdapter<VideoEntity> {

    private AppBaseActivity activity;

    public SearchVideoAdapter(AppBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_search_video;
    }

    @Override
    protected void convert(BaseViewHolder holder, final VideoEntity entity) {
        // The ImageView that setImageUrl returns is kept as final so the click handler can pass it
        // to VideoDetailActivity.start.
        final ImageView picView = holder.setImageUrl(R.id.item_sv_pic, entity.getVideoImg());
        holder.setText(R.id.item_sv_name, entity.getVideoName());
        // The parts are joined with two spaces, and the play count gets a fixed suffix.
        holder.setText(R.id.item_sv_information, entity.getDoctorName() + "  " + entity.getPlayerCount() + "次播放" + "  " + entity.getAddTime0_10());
        holder.setText(R.id.item_sv_length, TimeUtils.formatDuration(entity.getWhenLong()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoDetailActivity.start(activity, entity,picView);
            }
        });
    }
}
