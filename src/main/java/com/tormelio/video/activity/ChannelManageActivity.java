/*
 * Lets the user arrange their channel list. My channels sit in a four-column grid that can be
 * reordered by long-press drag or trimmed in edit mode, and tapping a suggestion below appends it.
 * The starting list comes from the intent. Logged-out users then load only the channel groups,
 * while logged-in users first refresh their own channels from the server and chain into the same
 * group request. The flags isEditing and isChanged, plus removedChannels and fixedStartPosition,
 * are shared by both adapters, the drag callback and saveChannels. saveChannels persists locally
 * or to the server depending on login state.
 */
package com.tormelio.video.activity;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tormelio.video.R;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.AllChannel;
import com.tormelio.video.entitys.Channel;
import com.tormelio.video.util.EntityConverter;
import com.tormelio.video.util.UserSession;
import com.tormelio.video.widght.ItemMoveCallback;
import com.p.library.util.Logger;
import com.p.library.util.MessageUtils;
import com.p.library.util.ScreenUtils;
import com.p.library.util.StatusBarUtils;
import com.p.library.en.Result;
import com.p.library.widget.recycler.BaseRecyclerAdapter;
import com.p.library.widget.recycler.FullyGridLayoutManager;
import com.p.library.widget.recycler.BaseViewHolder;
import com.p.library.widget.round.RoundTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChannelManageActivity extends AppBaseActivity implements View.OnClickListener {
    private TextView hintText;
    private RoundTextView editButton;
    private RecyclerView myChannelRecycler, suggestChannelRecycler;
    private MyChannelAdapter myChannelAdapter;
    private SuggestChannelAdapter suggestChannelAdapter;
    /**
     * Gates onMove and controls delete-button visibility in MyChannelAdapter. It is set by
     * enterEditMode and cleared by the no-change branch of saveChannels.
     */
    private boolean isEditing;
    /**
     * Set by any add, delete or move. saveChannels uses it to choose between just leaving edit
     * mode and persisting.
     */
    private boolean isChanged;
    /**
     * Starts as the intent's list and is replaced by the server list in loadMyChannels.
     * handleAllChannels filters suggestions against it.
     */
    private List<Channel> myChannels;

    /**
     * Channels deleted since the last successful server save. The list is created on the first
     * delete, sent with sortIndex -1, then deleted locally and cleared.
     */
    private List<Channel> removedChannels;

    /**
     * Overlay that shows a copy of the dragged row. It is looked up on the first long press of a
     * movable row, before the drag starts, because the drag callbacks use it.
     */
    private FrameLayout tempLayout;


    /**
     * Adapter position of the first bound row with isFixed 0, and -1 until such a row is bound.
     * onMove raises any lower drop target to it.
     */
    private int fixedStartPosition = -1;

    /**
     * The list travels as a Serializable extra, and onCreate finishes at once if it is missing.
     */
    public static void start(Fragment _this, ArrayList<Channel> channelList, int requestCode) {
        Intent intent = new Intent(_this.getContext(), ChannelManageActivity.class);
        intent.putExtra("EXTRA_ACTIVITY", channelList);
        _this.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_manage);
        initView();
        myChannels = (ArrayList<Channel>) getIntent().getSerializableExtra("EXTRA_ACTIVITY");
        if (myChannels == null) {
            finish();
            return;
        }
        myChannelAdapter = new MyChannelAdapter();
        myChannelRecycler.setAdapter(myChannelAdapter);
        //设置数据
        myChannelAdapter.setData(myChannels);
        suggestChannelAdapter = new SuggestChannelAdapter();
        suggestChannelRecycler.setAdapter(suggestChannelAdapter);
        suggestChannelAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<AllChannel>() {

            @Override
            public void onItemClick(int position, AllChannel item) {
                // Tapping a suggestion enters edit mode, marks a change and appends the converted
                // channel to the end of my channels.
                enterEditMode();
                isChanged = true;
                suggestChannelAdapter.removeItem(position);
                myChannelAdapter.addItem(EntityConverter.toChannel(item), myChannelAdapter.getItemCount());
            }

        });
        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
        itemTouchHelper.attachToRecyclerView(myChannelRecycler);
        // Drag is switched off on the callback here; the long-press listener below starts drags
        // itself through startDrag.
        itemTouchCallback.setDragEnabled(false);
        myChannelAdapter.setOnItemLongClickListener(new BaseRecyclerAdapter.OnItemLongClickListener<Channel>() {
            @Override
            public void onItemLongClick(BaseViewHolder holder, Channel item) {
                enterEditMode();
                // Rows with isFixed 1 still switch to edit mode but are never dragged.
                if (item.getIsFixed() != 1) {
                    // 可拖动
                    if (tempLayout == null) {
                        tempLayout = (FrameLayout) findViewById(R.id.channel_manage_temp);
                    }
                    StatusBarUtils.vibrate(getSelf());
                    itemTouchHelper.startDrag(holder);
                }
            }
        });
        if (UserSession.isTokenEmpty()) {
            //未登录
            loadAllChannels();
        } else {
            loadMyChannels();
        }
    }

    private void loadAllChannels() {
        //加载未订阅频道
        addSubscription(VideoApi.loadChannelGroups(1L).subscribe(new Consumer<Result<List<AllChannel>>>() {
            @Override
            public void accept(Result<List<AllChannel>> res) {
                handleAllChannels(res);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                MessageUtils.showShortToast(throwable.getMessage());
                dismissProgressDialog();
            }
        }));
    }

    /**
     * 处理未订阅频道
     */
    private void handleAllChannels(Result<List<AllChannel>> res) {
        // A null result leaves both the progress dialog and the suggestions untouched.
        if (res.getResult() != null) {
            // The local AllChannel table is replaced with the full server list before the
            // filtering below, so it also keeps channels the user already has.
            AllChannel.deleteAll(AllChannel.class);
            AllChannel.saveAll(res.getResult());
            //去除已存在的
            for (Iterator<AllChannel> iterator = res.getResult().iterator(); iterator.hasNext(); ) {
                AllChannel item = iterator.next();
                for (Channel channel : myChannels) {
                    if (channel.getChannelId() == item.getNetId()) {
                        iterator.remove();
                        break;
                    }
                }
            }
            dismissProgressDialog();
            suggestChannelAdapter.setData(res.getResult());
        }
    }

    /**
     * 加载我的频道
     */
    private void loadMyChannels() {
        //加载我的频道
        addSubscription(VideoApi.loadChannels().doOnNext(new Consumer<Result<List<Channel>>>() {
            @Override
            public void accept(Result<List<Channel>> result) {
                // 请求服务器结果回调
                List<Channel> list = result.getResult();
                if (list == null) {
                    list = new ArrayList<>();
                }
                // Local Channel rows are wiped and rewritten from the fresh list a few lines
                // below.
                Channel.deleteAll(Channel.class);
                // A suggest channel is inserted at the top of the server list before it is
                // compared and saved.
                list.add(0, Channel.getSuggestChannel());
                // RESULT_OK tells the caller its list is stale when the size or membership differs
                // from what it passed in. containsAll relies on Channel's equals.
                if (myChannels.size() != list.size()) {
                    setResult(RESULT_OK);
                } else if (!myChannels.containsAll(list)) {
                    Logger.info("!myChannelList.containsAll(list)");
                    setResult(RESULT_OK);
                }
                myChannels = list;
                Channel.saveAll(myChannels);
                myChannelAdapter.setData(myChannels);
            }
        }).flatMap(new Function<Result<List<Channel>>, ObservableSource<Result<List<AllChannel>>>>() {
            @Override
            public ObservableSource<Result<List<AllChannel>>> apply(Result<List<Channel>> channelResult) {
                // 加载全部频道
                return VideoApi.loadChannelGroups(1L);
            }
        }).subscribe(new Consumer<Result<List<AllChannel>>>() {
            @Override
            public void accept(Result<List<AllChannel>> res) {
                handleAllChannels(res);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                MessageUtils.showShortToast(throwable.getMessage());
                dismissProgressDialog();
            }
        }));
    }

    private void initView() {
        findViewById(R.id.channel_manage_close).setOnClickListener(this);
        hintText = (TextView) findViewById(R.id.channel_manage_hint);
        editButton = (RoundTextView) findViewById(R.id.channel_manage_edit);
        editButton.setOnClickListener(this);
        myChannelRecycler = (RecyclerView) findViewById(R.id.channel_manage_my_channel);
        myChannelRecycler.setLayoutManager(new FullyGridLayoutManager(getSelf(), 4, GridLayoutManager.VERTICAL, false));
        suggestChannelRecycler = (RecyclerView) findViewById(R.id.channel_manage_suggest_channel);
        suggestChannelRecycler.setLayoutManager(new FullyGridLayoutManager(getSelf(), 4, GridLayoutManager.VERTICAL, false));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.channel_manage_close:
                onBackPressed();
                break;
            case R.id.channel_manage_edit:
                // The visible hint stands for edit mode, so the same button saves while editing
                // and enters edit mode otherwise.
                if (hintText.getVisibility() == View.VISIBLE) {
                    //保存
                    saveChannels();
                } else {
                    //进入编辑状态
                    enterEditMode();
                }
                break;

        }
    }

    private void saveChannels() {

        // With nothing changed, only the edit UI is reset, and rebinding the rows hides the delete
        // buttons.
        if (!isChanged) {
            isEditing = false;
            editButton.setText(R.string.edit);
            hintText.setVisibility(View.INVISIBLE);
            myChannelAdapter.notifyDataSetChanged();
        } else if (UserSession.isTokenEmpty()) {
            // isChanged is cleared first so that the recursive saveChannels call below takes the
            // first branch and just leaves edit mode.
            isChanged = false;
            List<Channel> list = myChannelAdapter.getData();
            for (int i = 0; i < list.size(); i++) {
                Channel item = list.get(i);
                // Rows with netId -1 keep their old sortIndex, while every other row takes its
                // list position. So in [X(-1), A, B], A gets 1 and B gets 2.
                if (item.getNetId() != -1) {
                    item.setSortIndex(i);
                }
            }
            Channel.deleteAll(Channel.class);
            Channel.saveAll(list);
            saveChannels();
            setResult(RESULT_OK);
        } else {
            // Unlike the logged-out branch, sortIndex here counts only rows whose netId is not -1.
            // So [X(-1), A, B] sends A as 0 and B as 1.
            int sortIndex = 0;
            List<Map> dataMapList = new ArrayList<>();
            for (Channel channel : myChannels) {
                if (channel.getNetId() != -1) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", channel.getNetId());
                    map.put("sortIndex", sortIndex);
                    // For netId 0 the map also carries userId and the channel id under the key
                    // channerId.
                    if (channel.getNetId() == 0) {
                        map.put("userId", UserSession.getUserId());
                        map.put("channerId", channel.getChannelId());
                    }
                    channel.setSortIndex(sortIndex);
                    dataMapList.add(map);
                    sortIndex++;
                }


            }
            if (removedChannels != null) {
                for (Channel removed : removedChannels) {
                    // Removed channels with netId 0 are skipped, so only rows with a nonzero id
                    // are sent, each with sortIndex -1.
                    if (removed.getNetId() != 0) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("id", removed.getNetId());
                        map.put("sortIndex", -1);
                        dataMapList.add(map);
                    }
                }
            }
            VideoApi.updateMyChannels(dataMapList).subscribe(new Observer<Result>() {
                @Override
                public void onNext(Result result) {
                    // On success the local deletions are applied and the channels re-saved.
                    // loadMyChannels then refetches, and the recursive saveChannels, now seeing
                    // isChanged false, leaves edit mode.
                    isChanged = false;
                    if (removedChannels != null) {
                        for (Channel removed : removedChannels) {
                            removed.delete();
                        }
                        removedChannels.clear();
                    }
                    Channel.saveAll(myChannels);
                    setResult(RESULT_OK);
                    loadMyChannels();
                    saveChannels();
                }

                @Override
                public void onSubscribe(Disposable disposable) {
                    addSubscription(disposable);
                    // The dialog is dismissed on error, or when handleAllChannels finishes the
                    // reload started in onNext.
                    showProgressDialogDelayed();
                    Logger.info("onSubscribe");
                }

                @Override
                public void onError(Throwable e) {
                    MessageUtils.showShortToast(e.getMessage());
                    dismissProgressDialog();
                }

                @Override
                public void onComplete() {

                }
            });

        }
    }

    /**
     * Drives dragging. A floating copy in tempLayout follows the dragged row while the real row is
     * tinted, and onMove reorders the adapter data in place.
     */
    private ItemMoveCallback itemTouchCallback = new ItemMoveCallback() {
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // On drag start the row's background turns white2 and its label is copied into the
            // overlay; any other state hides the overlay.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                TextView text = (TextView) tempLayout.findViewById(R.id.channel_manage_temp_content);
                RoundTextView current = (RoundTextView) viewHolder.itemView.findViewById(R.id.item_mc_content);
                current.getDelegate().setBackgroundColor(ContextCompat.getColor(getSelf(), R.color.white2));
                text.setText(current.getText());
            } else {
                tempLayout.setVisibility(View.GONE);
            }

            Logger.info("onSelectedChanged" + actionState);
        }

        // Measured on first draw and cached; -1 means not measured yet.
        private int statusBarHeight = -1;

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            if (!isEditing) {
                return false;
            }
            int fromPosition = source.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            if (toPosition < fixedStartPosition) {
                toPosition = fixedStartPosition;
            }
            // Adjacent swaps shift the item one slot at a time. Moving from 2 to 5 swaps (2,3),
            // (3,4), (4,5), so the former items 3 to 5 each move up one.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(myChannelAdapter.getData(), i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(myChannelAdapter.getData(), i, i - 1);
                }
            }
            isChanged = true;
            myChannelAdapter.notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView,
                      RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            View view = viewHolder.itemView;
            // The overlay takes the row's size and is placed at the row's screen position, raised
            // by the status bar height, through its top-left margins.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(view.getWidth(), view.getHeight());


            int[] location = new int[2];
            view.getLocationOnScreen(location);
            if (statusBarHeight == -1) {
                statusBarHeight = ScreenUtils.getStatusBarHeight(getSelf());
            }
            layoutParams.setMargins(location[0], location[1] - statusBarHeight, 0, 0);
            tempLayout.setLayoutParams(layoutParams);
            // While the finger is down the overlay is shown. Once onSelectedChanged has hidden it,
            // the row gets its white background back.
            if (isCurrentlyActive && tempLayout.getVisibility() != View.VISIBLE) {
                tempLayout.setVisibility(View.VISIBLE);
            } else if (tempLayout.getVisibility() == View.GONE) {
                RoundTextView current = (RoundTextView) view.findViewById(R.id.item_mc_content);
                current.getDelegate().setBackgroundColor(ContextCompat.getColor(getSelf(), R.color.white));
            }
        }

    };

    /**
     * Only the first call does anything: it flips the flag, relabels the button, shows the hint
     * and rebinds rows to reveal delete buttons.
     */
    private void enterEditMode() {
        if (!isEditing) {
            isEditing = true;
            editButton.setText(R.string.complete);
            hintText.setVisibility(View.VISIBLE);
            myChannelAdapter.notifyDataSetChanged();
        }
    }

    class MyChannelAdapter extends BaseRecyclerAdapter<Channel> {
        @Override
        protected int getLayoutId() {
            return R.layout.item_my_channel;
        }

        @Override
        protected void convert(final BaseViewHolder holder, final Channel channel) {
            // Captured on the first bind of an isFixed 0 row and never reset, so it follows
            // binding order rather than later changes to the data.
            if (channel.getIsFixed() == 0 && fixedStartPosition == -1) {
                fixedStartPosition = holder.getAdapterPosition();
            }
            TextView textView = (TextView) holder.getView(R.id.item_mc_content);
            textView.setText(channel.getChannelName());
            // Text size shrinks with name length: 15 for fewer than four characters, 14 for
            // exactly four, 13 for more.
            if (channel.getChannelName().length() == 4) {
                textView.setTextSize(14);
            } else if (channel.getChannelName().length() > 4) {
                textView.setTextSize(13);
            } else {
                textView.setTextSize(15);
            }
            if (channel.getIsFixed() != 1) {
                // Only non-fixed rows get a delete button, and it is visible only in edit mode.
                holder.setVisibility(R.id.item_mc_delete, isEditing ? View.VISIBLE : View.GONE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deleting removes the row, records it for the server save and puts it
                        // back at the top of the suggestions.
                        removeItem(holder.getAdapterPosition());
                        if (removedChannels == null) {
                            removedChannels = new ArrayList<>();
                        }
                        removedChannels.add(channel);
                        isChanged = true;
                        suggestChannelAdapter.addItem(EntityConverter.toAllChannel(channel), 0);
                    }
                });
            } else {
                holder.setVisibility(R.id.item_mc_delete, View.GONE);
            }
        }
    }

    /**
     * Suggestions reuse the my-channel row layout and size rule but have no delete handling; taps
     * arrive through the listener set in onCreate.
     */
    class SuggestChannelAdapter extends BaseRecyclerAdapter<AllChannel> {
        @Override
        protected int getLayoutId() {
            return R.layout.item_my_channel;
        }

        @Override
        protected void convert(BaseViewHolder holder, AllChannel channel) {
            TextView text = (TextView) holder.getView(R.id.item_mc_content);
            text.setText(channel.getChannelName());
            if (channel.getChannelName().length() == 4) {
                text.setTextSize(14);
            } else if (channel.getChannelName().length() > 4) {
                text.setTextSize(13);
            } else {
                text.setTextSize(15);
            }
        }
    }

}
