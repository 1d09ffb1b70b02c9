/*
 * Lists experts as cards with portrait, name, department and grade, hospital, specialty, formatted
 * follower, like and video counts, and a follow button. Tapping the button opens login when there
 * is no token. Otherwise it asks VideoApi for the opposite follow state, while the host activity
 * takes the request's disposable and shows a progress dialog. On a reply the expert's flag flips,
 * a stored copy is saved again, an EventBus event carries the change, and the row redraws.
 * updateFollowState applies the same kind of change to one expert by id.
 */
package com.tormelio.video.adapter;

import android.support.v4.content.ContextCompat;
import android.view.View;

import com.tormelio.video.R;
import com.tormelio.video.activity.AppBaseActivity;
import com.tormelio.video.activity.LoginActivity;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.EvenEn;
import com.tormelio.video.entitys.Expert;
import com.tormelio.video.util.EntityConverter;
import com.tormelio.video.util.UserSession;
import com.p.library.en.Result;
import com.p.library.util.MessageUtils;
import com.p.library.widget.recycler.BaseRecyclerAdapter;
import com.p.library.widget.recycler.BaseViewHolder;
import com.p.library.widget.round.RoundTextView;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;

/**
 * 专家
 */
public class ExpertAdapter extends BaseRecyclerAdapter<Expert> {

    /**
     * The host activity receives each follow request's disposable and shows or dismisses the
     * progress dialog.
     */
    private AppBaseActivity activity;

    public ExpertAdapter(AppBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_expert;
    }

    @Override
    protected void convert(final BaseViewHolder holder, final Expert expert) {
        holder.setImageUrl(R.id.item_expert_head, expert.getPortraitUrl());
        holder.setText(R.id.item_expert_name, expert.getName());
        holder.setText(R.id.item_expert_level, expert.getDepartmentName() + " " + expert.getGradeName());
        holder.setText(R.id.item_expert_hospital_name, expert.getHospitalName());
        holder.setText(R.id.item_expert_special, expert.getSpecial());
        holder.setText(R.id.item_expert_attention_num, EntityConverter.formatCount(expert.getFollowCount()) + "粉丝");
        holder.setText(R.id.item_expert_likes_num, EntityConverter.formatCount(expert.getLikesCount()) + "点赞");
        holder.setText(R.id.item_expert_video_count, EntityConverter.formatCount(expert.getVideoCount()) + "视频");

        RoundTextView attention = (RoundTextView) holder.getView(R.id.item_expert_attention);
        attention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no token the tap only opens login, and the follow state stays unchanged.
                if (UserSession.isTokenEmpty()) {
                    LoginActivity.start(v.getContext());
                } else {
                    // The flag is flipped only in the reply handler, so an error leaves the button
                    // as it was.
                    VideoApi.setFollow(UserSession.getUserId(), expert.getId(), !expert.isOrFollow())
                            .doOnSubscribe(new Consumer<Disposable>() {
                                @Override
                                public void accept(Disposable disposable) throws Exception {
                                    activity.addSubscription(disposable);
                                    activity.showProgressDialogDelayed();
                                }
                            })
                            .subscribe(new Consumer<Result>() {
                                @Override
                                public void accept(Result result) throws Exception {
                                    activity.dismissProgressDialog();
                                    // Any Result reaching this consumer counts as success: its
                                    // message is shown and the flag flips whatever the message
                                    // says.
                                    MessageUtils.showShortToast(result.getErrmsg());
                                    expert.setOrFollow(!expert.isOrFollow());
                                    // Only experts with a nonzero dbId are saved again, so items
                                    // without a local row are not written.
                                    if (expert.getDbId() != 0) {
                                        expert.save();
                                    }
                                    // The adapter's hashCode goes with the event to identify which
                                    // adapter posted it.
                                    EventBus.getDefault().post(new EvenEn.refreshAttentionExpert(expert.getId(), expert.isOrFollow(), ExpertAdapter.this.hashCode()));
                                    // Uses the holder's position when the reply arrives, which can
                                    // differ from its position at bind time if rows moved in
                                    // between.
                                    notifyItemChanged(holder.getPosition());
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    activity.dismissProgressDialog();
                                    MessageUtils.showShortToast(throwable.getMessage());
                                }
                            });
                }
            }
        });

        // Runs on every bind, so a recycled row shows this expert's state and not the state of the
        // one before.
        updateFollowButton(expert, attention);
    }

    /**
     * Followed experts get the followed label in text_color for both stroke and text, and the rest
     * get the follow label in orange_ff921d.
     */
    private void updateFollowButton(Expert expert, RoundTextView attention) {
        if (expert.isOrFollow()) {
            attention.setText("已关注");
            int color = ContextCompat.getColor(attention.getContext(), R.color.text_color);
            attention.getDelegate().setStrokeColor(color);
            attention.setTextColor(color);
        } else {
            attention.setText("+关注");
            int color = ContextCompat.getColor(attention.getContext(), R.color.orange_ff921d);
            attention.getDelegate().setStrokeColor(color);
            attention.setTextColor(color);
        }
    }

    /**
     * Changes only the first item with a matching id and redraws just that row. If no item
     * matches, nothing happens.
     */
    public void updateFollowState(long expertId, boolean followState) {
        for (int i = 0; i < getItemCount(); i++) {
            Expert item = getItem(i);
            if (item.getId() == expertId) {
                item.setOrFollow(followState);
                notifyItemChanged(i);
                break;
            }
        }
    }

}
