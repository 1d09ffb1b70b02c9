/*
 * Lets the user pick channels from a four-column grid and stores the picks as the local channel
 * list before opening MainActivity. On creation it reads channel groups cached in the local
 * database and calls the network only when that cache is empty. A pull-to-refresh always reloads
 * from the network, replaces the cache and clears every selection. Taps flip per-position flags in
 * the adapter, and onEndClick turns them into Channel entities, puts the suggest channel first,
 * saves them and moves on to MainActivity. Pressing back while this is the task root saves the
 * suggest channel as the only channel before leaving.
 */
package com.tormelio.video.activity;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormelio.video.R;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.AllChannel;
import com.tormelio.video.entitys.Channel;
import com.tormelio.video.entitys.DbEntity;
import com.tormelio.video.util.EntityConverter;
import com.p.library.en.Result;
import com.p.library.util.ImageLoader;
import com.p.library.util.MessageUtils;
import com.p.library.widget.recycler.BaseRecyclerAdapter;
import com.p.library.widget.recycler.BaseViewHolder;
import com.p.library.widget.recycler.RecyclerViewM;

import java.util.ArrayList;
import java.util.List;

public class ChooseChannelActivity extends BaseActivity {

    private ChannelAdapter channelAdapter;
    private RecyclerViewM recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ChooseChannelActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_channel);
        initViews();
    }

    /**
     * initRecyclerView must run first, because it assigns recyclerView and swipeRefreshLayout,
     * which setAdapter and loadChannels use.
     */
    private void initViews() {
        initRecyclerView();
        initTitleBar();
        setTitle("");
        setEndText("");
        setStartImage(R.mipmap.ic_close);
        channelAdapter = new ChannelAdapter();
        recyclerView.setAdapter(channelAdapter);
        // A non-empty cache is shown as is and no request is made; only an empty table triggers
        // loadChannels.
        List<AllChannel> allChannelList = AllChannel.findAll(AllChannel.class);
        if (allChannelList.size() > 0) {
            channelAdapter.setData(allChannelList);
        } else {
            loadChannels();
        }
    }

    private void loadChannels() {
        VideoApi.loadChannelGroups(1L).subscribe(new Observer<Result<List<AllChannel>>>() {
            @Override
            public void onNext(Result<List<AllChannel>> result) {
                onResult(result);
            }

            @Override
            public void onSubscribe(Disposable disposable) {
                addSubscription(disposable);
                showProgressDialogDelayed();
            }

            public void onResult(Result<List<AllChannel>> result) {
                if (result.getResult() != null) {
                    // The old cache is deleted before the new list is saved, so the table ends up
                    // holding exactly the latest response; a null result leaves both the cache and
                    // the grid untouched.
                    AllChannel.deleteAll(AllChannel.class);
                    AllChannel.saveAll(result.getResult());
                    channelAdapter.setData(result.getResult());
                }
            }

            @Override
            public void onError(Throwable e) {
                // RxJava never calls onComplete after onError, so it is called by hand here to
                // hide the dialog and stop the refresh spinner.
                onComplete();
                recyclerView.setFooterMsg(e.getMessage());
            }

            @Override
            public void onComplete() {
                dismissProgressDialog();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onEndClick() {
        List<Channel> channels = channelAdapter.getSelectedChannels();
        // With nothing selected, only the hint toast is shown and the stored channels are kept.
        if (channels.size() == 0) {
            MessageUtils.showShortToast(getString(R.string.choose_channel_hint));
        } else {
            // Saved channels are replaced, not merged, and the suggest channel is inserted at
            // index 0 so it heads the saved list.
            Channel.deleteAll(Channel.class);
            channels.add(0, Channel.getSuggestChannel());
            DbEntity.saveAll(channels);
            MainActivity.start(getSelf());
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Only when no other activity sits below this one in the task, the stored channels are
        // reset to the suggest channel alone and MainActivity is started before this screen
        // finishes.
        if (isTaskRoot()) {
            Channel.deleteAll(Channel.class);
            Channel.getSuggestChannel().save();
            MainActivity.start(getSelf());
        }
        super.onBackPressed();
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerViewM) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getSelf(), 4, GridLayoutManager.VERTICAL, false));
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        ImageLoader.setRefreshListener(swipeRefreshLayout, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadChannels();
            }
        });
    }

    class ChannelAdapter extends BaseRecyclerAdapter<AllChannel> {

        /**
         * Keyed by adapter position. Deselecting stores false rather than removing the key, so
         * false entries stay in the array.
         */
        private SparseBooleanArray selectedFlags = new SparseBooleanArray();

        @Override
        protected int getLayoutId() {
            return R.layout.item_choose_channel;
        }

        @Override
        protected void convert(final BaseViewHolder holder, final AllChannel channel) {
            final ImageView check = holder.getView(R.id.item_cc_choose);
            // View holders are recycled, so the check mark is always reset from the flags and
            // never left from an earlier row.
            check.setVisibility(selectedFlags.get(holder.getAdapterPosition()) ? View.VISIBLE : View.GONE);
            TextView contentView = holder.getView(R.id.item_cc_content);
            contentView.setText(channel.getChannelName());
            // Font size shrinks with name length: exactly 4 characters gives 13, more gives 12,
            // fewer gives 14; a 6-character name is drawn at 12.
            if (channel.getChannelName().length() == 4) {
                contentView.setTextSize(13);
            } else if (channel.getChannelName().length() > 4) {
                contentView.setTextSize(12);
            } else {
                contentView.setTextSize(14);
            }
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new state is the opposite of the check mark's current visibility, and it
                    // is written to the flags so it survives recycling.
                    boolean isCheck = check.getVisibility() == View.VISIBLE;
                    selectedFlags.put(holder.getAdapterPosition(), !isCheck);
                    check.setVisibility(isCheck ? View.GONE : View.VISIBLE);

                }
            });
        }

        // reset selection
        @Override
        public void setData(List<AllChannel> data) {
            // Flags are positions in the old list, so they are cleared before new data arrives to
            // avoid marking unrelated items.
            selectedFlags.clear();
            super.setData(data);
        }

        public List<Channel> getSelectedChannels() {
            List<Channel> selectedChannels = new ArrayList<>();
            // 保持数据有序
            for (int i = 0; i < selectedFlags.size(); i ++) {
                if (selectedFlags.valueAt(i)) {
                    Channel channel = EntityConverter.toChannel(getItem(selectedFlags.keyAt(i)));
                    // i counts false entries too, so indexes can have gaps: flags {0:true,
                    // 2:false, 5:true} give sort indexes 0 and 2.
                    channel.setSortIndex(i); // use sort index as order
                    selectedChannels.add(channel);
                }
            }
            return selectedChannels;
        }
    }
}
