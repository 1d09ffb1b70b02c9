/*
 * Shows the user's comments from VideoApi.loadMessages and lets the user switch into an edit mode
 * to select comments and delete them with one request. checkedCount, editMode and refreshEnabled
 * are shared state: toggleEditMode resets them, while the select-all header and each row's
 * checkbox recount checkedCount from the adapter's items, and the delete button reads it.
 * Pull-to-refresh reloads only outside edit mode, so a reload never runs while the user is
 * selecting rows. After a successful delete the checked items are removed from the local list
 * instead of reloading it.
 */
package com.tormelio.video.activity;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormelio.video.R;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.VideoLeaveEntity;
import com.tormelio.video.util.EntityConverter;
import com.tormelio.video.util.UserSession;
import com.p.library.en.Result;
import com.p.library.util.ImageLoader;
import com.p.library.util.MessageUtils;
import com.p.library.widget.ConfirmDialog;
import com.p.library.widget.RedCircleView;
import com.p.library.widget.recycler.BaseRecyclerAdapter;
import com.p.library.widget.recycler.BaseViewHolder;
import com.p.library.widget.recycler.RecyclerViewM;

import java.util.Iterator;
import java.util.List;

public class LeaveMessageActivity extends AppBaseActivity implements View.OnClickListener {
    private ImageView startImage;
    private TextView titleText, endText;
    private TextView startText;
    private RecyclerViewM recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private Button deleteButton;
    private LeaveAdapter adapter;
    /**
     * Number of adapter items whose checked flag is set. It is recomputed by a full scan each
     * time, not incremented, so it matches the data after select-all, single toggles and deletes.
     */
    private int checkedCount;
    private boolean editMode = false;
    /**
     * Cleared while in edit mode. The refresh listener reads it and only stops the spinner instead
     * of reloading.
     */
    private boolean refreshEnabled = true;

    public static void start(Context context) {
        context.startActivity(new Intent(context, LeaveMessageActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_message);
        initViews();
        // The loading state is shown before the first request, and only a successful onNext in
        // loadComments calls hideLoading.
        recyclerView.showLoading();
        loadComments();
    }

    private void initViews() {
        startImage = (ImageView) findViewById(R.id.title_start_img);
        titleText = (TextView) findViewById(R.id.title_title);
        endText = (TextView) findViewById(R.id.title_end_text);
        startText = (TextView) findViewById(R.id.title_start_text);
        deleteButton = (Button) findViewById(R.id.btn_leaveMessage);
        recyclerView = (RecyclerViewM) findViewById(R.id.recycle_leaveMessage);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh_leaveMessage);
        startImage.setOnClickListener(this);
        startText.setOnClickListener(this);
        endText.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        titleText.setText(R.string.comment);
        // When refreshEnabled is false, the pull gesture is cancelled by clearing the spinner at
        // once, so nothing is requested.
        ImageLoader.setRefreshListener(refreshLayout, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (refreshEnabled)
                    loadComments();
                else
                    refreshLayout.setRefreshing(false);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getSelf()));
        // The adapter starts empty; loadComments fills it through setData.
        adapter = new LeaveAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_start_img:
                finish();
                break;
            case R.id.title_start_text:
                // Select-all sets checked and edit on every item and then recounts. With three
                // items the count, and so the delete button label, becomes 3.
                for (VideoLeaveEntity bean : adapter.getData()) {
                    bean.setChecked(true);
                    bean.setEdit(true);
                }
                adapter.notifyDataSetChanged();
                checkedCount = 0;
                for (int i = 0; i < adapter.getData().size(); i++) {
                    if (adapter.getData().get(i).isChecked())
                        checkedCount++;
                }
                deleteButton.setText("删除（" + checkedCount + "）");
                break;
            case R.id.title_end_text:
                toggleEditMode();
                break;
            case R.id.btn_leaveMessage:
                // A count below 1 means nothing is selected, so only a toast is shown and no
                // dialog opens.
                if (checkedCount < 1) {
                    MessageUtils.showShortToast("请选择需要删除的评论");
                } else {
                    // Each checked id is followed by a comma, so ids 5 and 9 are sent as "5,9,"
                    // with a trailing comma.
                    final StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < adapter.getData().size(); i++) {
                        if (adapter.getData().get(i).isChecked())
                            builder.append(adapter.getData().get(i).getId())
                                    .append(",");
                    }
                    new ConfirmDialog(getSelf())
                            .setTitle("提示")
                            .setMessage("即将删除所选评论\n该操作不可恢复")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showProgressDialogDelayed();
                                    // The ids go to the server only after the user confirms, and
                                    // the local list is changed only in onNext, after the request
                                    // succeeds.
                                    VideoApi.readMessage(builder.toString()).subscribe(new Observer<Result>() {
                                        @Override
                                        public void onSubscribe(Disposable d) {
                                            addSubscription(d);
                                        }

                                        @Override
                                        public void onNext(Result result) {
                                            // Checked items are removed through the iterator,
                                            // which is how a list can be changed while it is
                                            // walked. The same list is then passed back to the
                                            // adapter.
                                            List<VideoLeaveEntity> list = adapter.getData();
                                            Iterator<VideoLeaveEntity> iterator = list.iterator();
                                            while (iterator.hasNext()) {
                                                VideoLeaveEntity bean = iterator.next();
                                                if (bean.isChecked())
                                                    iterator.remove();
                                            }
                                            adapter.setData(list);
                                            // Every checked item is gone at this point, so the
                                            // count and label are reset to zero rather than
                                            // recounted.
                                            checkedCount = 0;
                                            deleteButton.setText("删除（0）");
                                            MessageUtils.showShortToast("删除成功！");
                                            // When the last comment is deleted, toggleEditMode is
                                            // called to leave edit mode, and the edit button is
                                            // hidden because there is nothing left to edit.
                                            if (adapter.getItemCount() == 0) {
                                                toggleEditMode();
                                                endText.setVisibility(View.GONE);
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable t) {
                                            // The error path calls onComplete(), so the loading overlay is
                                            // hidden just as on completion.
                                            onComplete();
                                            MessageUtils.showShortToast(t.getMessage());
                                        }

                                        @Override
                                        public void onComplete() {
                                            dismissProgressDialog();
                                        }
                                    });
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                }
                break;
        }
    }

    /**
     * Switches between the browse layout and the edit layout. Both branches reset checkedCount to
     * 0 and clear every item's checked flag. Entering edit mode puts each item into edit state,
     * shows the select-all header and the delete button, and turns refresh off. Leaving restores
     * the back image, hides those controls, takes items out of edit state and turns refresh back
     * on.
     */
    private void toggleEditMode() {
        checkedCount = 0;
        if (editMode) {
            for (VideoLeaveEntity bean : adapter.getData()) {
                bean.setChecked(false);
                bean.setEdit(false);
            }
            // The adapter is notified only after all flags are changed, so the rows redraw once
            // with the final state.
            adapter.notifyDataSetChanged();
            startImage.setVisibility(View.VISIBLE);
            startText.setText("全选");
            endText.setText("编辑");
            startText.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            editMode = false;
            refreshEnabled = true;
            deleteButton.setText("删除（" + checkedCount + "）");
        } else {
            startImage.setVisibility(View.GONE);
            startText.setText("全选");
            endText.setText("取消");
            deleteButton.setVisibility(View.VISIBLE);
            startText.setVisibility(View.VISIBLE);
            for (VideoLeaveEntity bean : adapter.getData()) {
                bean.setChecked(false);
                bean.setEdit(true);
            }
            editMode = true;
            refreshEnabled = false;
            adapter.notifyDataSetChanged();
            deleteButton.setText("删除（" + checkedCount + "）");
        }
    }

    /**
     * Requests the comments for UserSession.getUserId() and replaces the adapter data with the
     * result. It runs from onCreate and from the refresh listener. Whether any item came back
     * decides whether the edit button or the empty view is shown.
     */
    public void loadComments() {
        showProgressDialogDelayed();
        VideoApi.loadMessages(UserSession.getUserId()).subscribe(new Observer<Result<List<VideoLeaveEntity>>>() {
            @Override
            public void onSubscribe(Disposable d) {
                addSubscription(d);
            }

            @Override
            public void onNext(Result<List<VideoLeaveEntity>> t) {
                adapter.setData(t.getResult());
                recyclerView.hideLoading();
                // With an empty result the edit button is hidden, so edit mode cannot be entered
                // on an empty list.
                if (adapter.getItemCount() > 0) {
                    endText.setVisibility(View.VISIBLE);
                    findViewById(R.id.leave_msg_empty).setVisibility(View.GONE);
                } else {
                    endText.setVisibility(View.GONE);
                    findViewById(R.id.leave_msg_empty).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Throwable t) {
                // On failure onComplete() is reused, so the refresh spinner and overlay are cleared either
                // way. The message is shown in the list footer.
                onComplete();
                recyclerView.setFooterMsg(t.getMessage());
            }

            @Override
            public void onComplete() {
                // Clears both the pull spinner and the delayed progress dialog, whichever of them
                // started this load.
                refreshLayout.setRefreshing(false);
                dismissProgressDialog();
            }
        });
    }

    /**
     * Binds one comment row. The checkbox is visible only for items in edit state, and the unread
     * badge only for items that are not.
     */
    class LeaveAdapter extends BaseRecyclerAdapter<VideoLeaveEntity> {

        @Override
        protected int getLayoutId() {
            return R.layout.item_leave_message;
        }

        @Override
        protected void convert(BaseViewHolder holder, final VideoLeaveEntity item) {
            holder.setText(R.id.item_record_videoName, item.getName());
            holder.setText(R.id.item_record_videoIntroduce,item.getVoideName());
            final CheckBox checkBox = (CheckBox) holder.getView(R.id.item_record_cb);
            final RedCircleView unreadView = (RedCircleView) holder.getView(R.id.item_record_unRead);
            unreadView.setNumber(item.getOnRead());
            // The old listener is removed before setChecked below. Recycled views still carry the
            // listener of their previous item, and setChecked would otherwise report a change
            // against that item.
            checkBox.setOnCheckedChangeListener(null);
            final ImageView imageView = (ImageView) holder.getView(R.id.item_record_img);
            ImageLoader.load(imageView, item.getVoideImgUrl());
            // In edit mode a tap flips the row's checked state; otherwise it opens the video
            // detail, passing the row image view along.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editMode)
                        setItemChecked(!checkBox.isChecked(), item);
                    else
                        VideoDetailActivity.start(getSelf(), EntityConverter.toVideoEntityFromLeave(item), imageView);
                }
            });
            checkBox.setVisibility(item.isEdit() ? View.VISIBLE : View.GONE);
            unreadView.setVisibility(item. isEdit() ? View.GONE : View.VISIBLE);
            checkBox.setChecked(item.isChecked());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setItemChecked(isChecked, item);
                }
            });
        }

        /**
         * Stores the new flag, redraws all rows, recounts checkedCount over every item and updates
         * the delete button label. For example, two checked out of five gives a count of 2.
         */
        private void setItemChecked(boolean isChecked, VideoLeaveEntity item) {
            item.setChecked(isChecked);
            notifyDataSetChanged();
            checkedCount = 0;
            for (int i = 0; i < getData().size(); i++) {
                if (getData().get(i).isChecked())
                    checkedCount++;
            }
            deleteButton.setText("删除（" + checkedCount + "）");
        }
    }
}
