/*
 * Lists the user's watch history in a two-column grid with pull-to-refresh and a multi-select edit
 * mode for deleting records. loadRecords replaces the adapter's data and updateEmptyState switches
 * between the list and the empty view. toggleEditMode flips editMode and canRefresh and resets
 * each record's checked and edit flags. Select-all and setItemChecked recompute selectedCount by
 * scanning those flags, and that count gates the delete button and its label. A confirmed delete
 * sends the checked ids in one request and, on success, removes the checked records locally
 * instead of reloading.
 */
package com.tormelio.video.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormelio.video.R;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.VideoEntity;
import com.tormelio.video.entitys.VideoRecordEntity;
import com.tormelio.video.util.EntityConverter;
import com.tormelio.video.util.UserSession;
import com.p.library.en.Result;
import com.p.library.util.ImageLoader;
import com.p.library.util.MessageUtils;
import com.p.library.util.StatusBarUtils;
import com.p.library.util.TimeUtils;
import com.p.library.widget.ConfirmDialog;
import com.p.library.widget.recycler.BaseRecyclerAdapter;
import com.p.library.widget.recycler.BaseViewHolder;
import com.p.library.widget.recycler.RecyclerViewM;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Iterator;
import java.util.List;

/**
 * 观看记录
 */
public class WatchRecordActivity extends AppBaseActivity implements View.OnClickListener {

    private RecyclerViewM recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private TextView titleView;
    private ImageView backImage;
    private TextView selectAllText;
    private TextView editText;
    private Button deleteButton;
    /**
     * Changed only by toggleEditMode; while true, tapping an item toggles its check instead of
     * opening the video.
     */
    private boolean editMode = false;
    /**
     * False only during edit mode; pull-to-refresh reloads only while this is true.
     */
    private boolean canRefresh = true;
    private RecordAdapter adapter;
    /**
     * Number of checked records, always recomputed by a full scan; it drives the delete label and
     * the guard on deleting.
     */
    private int selectedCount;

    public static void start(Context context) {
        context.startActivity(new Intent(context, WatchRecordActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setLightStatusBar(getSelf().getWindow(), true);
        setContentView(R.layout.activity_watch_record);
        initViews();
        // The loading state stays until updateEmptyState hides it after a successful load.
        recyclerView.showLoading();
        loadRecords();
    }

    private void initViews() {
        // title
        backImage = (ImageView) findViewById(R.id.title_start_img);
        titleView = (TextView) findViewById(R.id.title_title);
        selectAllText = (TextView) findViewById(R.id.title_start_text);
        editText = (TextView) findViewById(R.id.title_end_text);
        //records
        deleteButton = (Button) findViewById(R.id.btn_watchRecord);
        recyclerView = (RecyclerViewM) findViewById(R.id.recycle_watchRecord);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh_watchRecord);

        titleView.setText("观看记录");
        ImageLoader.setRefreshListener(refreshLayout, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (canRefresh) {
                    loadRecords();
                } else {
                    // Without this the indicator would keep spinning, because the pull already
                    // started it and no load runs to stop it.
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        recyclerView.setLayoutManager(new GridLayoutManager(getSelf(), 2));
        adapter = new RecordAdapter();
        recyclerView.setAdapter(adapter);

        backImage.setOnClickListener(this);
        selectAllText.setOnClickListener(this);
        editText.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    /**
     * Success replaces all data and updates the empty state; onComplete dismisses the progress
     * dialog and stops the spinner, and onError calls it before showing the message as both a
     * toast and a footer.
     */
    public void loadRecords() {
        VideoApi.loadUserVideos(UserSession.getUserId()).subscribe(new Observer<Result<List<VideoRecordEntity>>>() {
            @Override
            public void onSubscribe(Disposable d) {
                addSubscription(d);
            }

            @Override
            public void onComplete() {
                dismissProgressDialog();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onNext(Result<List<VideoRecordEntity>> result) {
                adapter.setData(result.getResult());
                updateEmptyState();
            }

            @Override
            public void onError(Throwable e) {
                onComplete();
                MessageUtils.showShortToast(e.getMessage());
                recyclerView.setFooterMsg(e.getMessage());
            }
        });
    }

    /**
     * The edit button is shown only when there are records, and the empty view only when there are
     * none.
     */
    private void updateEmptyState() {
        recyclerView.hideLoading();
        if (adapter.getItemCount() > 0) {
            editText.setVisibility(View.VISIBLE);
            findViewById(R.id.watch_record_empty).setVisibility(View.GONE);
        } else {
            editText.setVisibility(View.GONE);
            findViewById(R.id.watch_record_empty).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_start_img:
                finish();
                break;
            case R.id.title_start_text:
                // Select-all sets every record checked and in edit state rather than toggling,
                // then counts again; e.g. 5 records give "删除（5）".
                for (VideoRecordEntity r : adapter.getData()) {
                    r.setChecked(true);
                    r.setEdit(true);
                }
                adapter.notifyDataSetChanged();
                selectedCount = 0;
                for (int i = 0; i < adapter.getData().size(); i++) {
                    if (adapter.getData().get(i).isChecked()) {
                        selectedCount++;
                    }
                }
                deleteButton.setText("删除（" + selectedCount + "）");
                break;
            case R.id.title_end_text:
                toggleEditMode();
                break;
            case R.id.btn_watchRecord:
                // With nothing selected a toast is shown and no request or dialog follows.
                if (selectedCount < 1) {
                    MessageUtils.showShortToast("请选择需要删除的视频");
                    break;
                } else {
                    // Ids are joined with a trailing comma; e.g. checked ids 12 and 30 give
                    // "12,30,".
                    final StringBuilder ids = new StringBuilder();
                    for (int i = 0; i < adapter.getData().size(); i++) {
                        if (adapter.getData().get(i).isChecked()) {
                            ids.append(adapter.getData().get(i).getId()).append(",");
                        }
                    }
                    // The request is sent only after the positive button is pressed; the negative
                    // button does nothing beyond closing.
                    new ConfirmDialog(getSelf())
                            .setTitle("提示")
                            .setMessage("即将删除所选视频\n该操作不可恢复")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showProgressDialogDelayed();
                                    VideoApi.deleteVideo(ids.toString()).subscribe(new Observer<Result>() {
                                        @Override
                                        public void onSubscribe(Disposable d) {
                                            addSubscription(d);
                                        }

                                        @Override
                                        public void onComplete() {
                                            dismissProgressDialog();
                                        }

                                        @Override
                                        public void onNext(Result result) {
                                            // The count is reset because every checked record is
                                            // removed below.
                                            selectedCount = 0;
                                            List<VideoRecordEntity> data = adapter.getData();
                                            // Removal goes through the iterator so the list can
                                            // shrink while it is being traversed without a
                                            // ConcurrentModificationException.
                                            Iterator<VideoRecordEntity> iterator = data.iterator();
                                            while (iterator.hasNext()) {
                                                if (iterator.next().isChecked()) {
                                                    iterator.remove();
                                                }
                                            }
                                            // The trimmed list is handed back through setData so
                                            // the adapter redraws.
                                            adapter.setData(data);
                                            deleteButton.setText("删除（" + selectedCount + "）");
                                            MessageUtils.showShortToast("删除成功！");
                                            // When nothing is left, toggleEditMode, called here
                                            // while editMode is true, leaves edit mode, and the
                                            // edit text is hidden as there is nothing to edit.
                                            if (adapter.getItemCount() == 0) {
                                                toggleEditMode();
                                                editText.setVisibility(View.GONE);
                                            }
                                            updateEmptyState();
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            onComplete();
                                            MessageUtils.showShortToast(e.getMessage());
                                        }
                                    });
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
                break;
        }
    }

    /**
     * Both directions reset the count to 0 and uncheck all records. Leaving sets edit off on each
     * record, restores the back image, hides select-all and delete and re-enables refresh.
     * Entering does the reverse and turns the edit text into "取消".
     */
    private void toggleEditMode() {
        selectedCount = 0;
        if (editMode) {
            for (VideoRecordEntity r : adapter.getData()) {
                r.setChecked(false);
                r.setEdit(false);
            }
            adapter.notifyDataSetChanged();
            backImage.setVisibility(View.VISIBLE);
            selectAllText.setText("全选");
            editText.setText("编辑");
            selectAllText.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            editMode = false;
            canRefresh = true;
            deleteButton.setText("删除（" + selectedCount + "）");
        } else {
            backImage.setVisibility(View.GONE);
            selectAllText.setText("全选");
            editText.setText("取消");
            deleteButton.setVisibility(View.VISIBLE);
            selectAllText.setVisibility(View.VISIBLE);
            for (VideoRecordEntity r : adapter.getData()) {
                r.setChecked(false);
                r.setEdit(true);
            }
            editMode = true;
            canRefresh = false;
            adapter.notifyDataSetChanged();
            deleteButton.setText("删除（" + selectedCount + "）");
        }
    }

    /**
     * Binds watch records into item_watch_record cells and keeps the checkbox, the edit state and
     * selectedCount in step.
     */
    class RecordAdapter extends BaseRecyclerAdapter<VideoRecordEntity> {

        @Override
        protected int getLayoutId() {
            return R.layout.item_watch_record;
        }

        @Override
        protected void convert(BaseViewHolder holder, final VideoRecordEntity record) {
            holder.setText(R.id.item_watch_title, record.getName());
            holder.setText(R.id.item_watch_introduce, record.getVoideName());//这个是视频标题
            final ImageView cover = (ImageView) holder.getView(R.id.item_watch_img);
            ImageLoader.load(cover, record.getVoideImgUrl());

            ImageView reWatchView = (ImageView) holder.getView(R.id.item_watch_reWatch);
            TextView progressView = (TextView) holder.getView(R.id.item_watch_progress);
            // A complete value of 1 gives the replay icon and "已看完/total"; any other value gives
            // the play icon and "已看到 played/total", both times formatted by
            // TimeUtils.formatDuration.
            reWatchView.setImageResource(record.getComplete() == 1 ? R.mipmap.ic_watch_replay : R.mipmap.ic_watch_play);
            progressView.setText(
                    record.getComplete() == 1 ?
                            ("已看完/" + TimeUtils.formatDuration(record.getWhenLong())) : ("已看到" + TimeUtils.formatDuration(record.getPlayTime()) + "/" + TimeUtils.formatDuration(record.getWhenLong()))
            );

            final CheckBox checkBox = (CheckBox) holder.getView(R.id.item_watch_cb);
            // The old listener is removed before the saved check state is restored, so a recycled
            // view's previous listener never fires for this record.
            checkBox.setOnCheckedChangeListener(null);
            // In edit mode the checkbox replaces the image layout.
            if (record.isEdit()) {
                holder.setVisibility(R.id.item_watch_imgLayot, View.GONE);
                holder.setVisibility(R.id.item_watch_cb, View.VISIBLE);
            } else {
                holder.setVisibility(R.id.item_watch_imgLayot, View.VISIBLE);
                holder.setVisibility(R.id.item_watch_cb, View.GONE);
            }
            if (record.isChecked()) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setItemChecked(isChecked, record);
                }
            });

            // In edit mode a tap checks the opposite of the checkbox's current state; otherwise
            // the record is turned into a VideoEntity and opened, with the cover as the view whose
            // screen position start() records.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editMode) {
                        setItemChecked(!checkBox.isChecked(), record);
                    } else {
                        VideoEntity videoEntity = EntityConverter.toVideoEntityFromRecord(record);
                        VideoDetailActivity.start(getSelf(), videoEntity, cover);
                    }
                }
            });
        }

        /**
         * Sets the flag, redraws the whole list and counts checked records again; e.g. with 3 of 6
         * checked, checking one more shows "删除（4）".
         */
        private void setItemChecked(boolean isChecked, VideoRecordEntity checkedRecord) {
            checkedRecord.setChecked(isChecked);
            notifyDataSetChanged();
            selectedCount = 0;
            for (int i = 0; i < getData().size(); i++) {
                if (getData().get(i).isChecked()) {
                    selectedCount++;
                }
            }
            deleteButton.setText("删除（" + selectedCount + "）");
        }

    }

}
