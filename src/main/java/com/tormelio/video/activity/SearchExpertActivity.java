/*
 * Shows an expert search page with a keyword box, a three-item filter bar and a refreshable list
 * backed by ExpertAdapter. search() shows either the hint or the typed text in a toast, and
 * pull-to-refresh turns the spinner off straight away. Tapping the region or department filter
 * fills a shared PopupWindow with a fixed option list. Choosing an option writes its text into
 * that filter's label and closes the popup, and dismissing the popup clears the bar's selection.
 * The third filter only toggles its selected state.
 */
package com.tormelio.video.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tormelio.video.R;
import com.tormelio.video.adapter.ExpertAdapter;
import com.tormelio.video.adapter.TextAdapter;
import com.tormelio.video.widght.FilterView;
import com.p.library.util.ImageLoader;
import com.p.library.util.Logger;
import com.p.library.util.MessageUtils;
import com.p.library.widget.recycler.BaseRecyclerAdapter;
import com.p.library.widget.recycler.RecyclerViewM;

import java.util.ArrayList;
import java.util.List;

public class SearchExpertActivity extends AppBaseActivity implements View.OnClickListener {

    private EditText searchInput;
    private FilterView filterView;
    private RecyclerViewM recyclerView;
    private SwipeRefreshLayout refreshLayout;

    private ExpertAdapter adapter;

    /**
     * The popup is created on the first showPopup call and reused for every option list. onDestroy
     * dismisses it.
     */
    private PopupWindow popupWindow = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_expert);

        initViews();

        // The adapter is attached after initViews because recyclerView is only looked up there.
        adapter = new ExpertAdapter(getSelf());
        recyclerView.setAdapter(adapter);
    }

    private void initViews() {
        findViewById(R.id.search_back).setOnClickListener(this);
        searchInput = (EditText) findViewById(R.id.search_expert_edit);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the keyboard's search action is consumed. Returning false for any other
                // action leaves it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    result = true;
                }
                return result;
            }
        });
        findViewById(R.id.search_search).setOnClickListener(this);

        filterView = (FilterView) findViewById(R.id.search_expert_filter);
        filterView.setItems(new String[]{"全部地区", "全部科室", "排序"}, new FilterView.OnFilterClickListener() {
            @Override
            public void onItemClick(TextView view, int position) {
                // The view's own selected flag works as an open/closed toggle. A second tap on an
                // open item deselects it and closes its popup.
                filterView.setSelectedPosition(position);
                if (view.isSelected()) {
                    view.setSelected(false);
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                } else {
                    view.setSelected(true);
                    // Position 2, the sort item, gets no popup because showOptions only has lists
                    // for 0 and 1.
                    if (position != 2) {
                        showOptions(position);
                    }
                }
            }
        });

        recyclerView = (RecyclerViewM) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getSelf()));
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        ImageLoader.setRefreshListener(refreshLayout, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh only stops the spinner and reloads nothing.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void search() {
        String text = searchInput.getText().toString();
        if (TextUtils.isEmpty(text)) {
            MessageUtils.showShortToast(getString(R.string.search_hint));
        } else {
            MessageUtils.showShortToast(text);
        }
    }

    /**
     * The index is the filter position. It is passed on so that the chosen option replaces that
     * filter's label. Any index other than 0 or 1 shows nothing.
     */
    private void showOptions(int index) {
        List<String> itemList = new ArrayList<>();
        if (index == 0) {
            itemList.add("重庆");
            itemList.add("北京");
            itemList.add("上海");
            showPopupList(itemList, index);
        } else if (index == 1) {
            itemList.add("全部科室");
            itemList.add("精神科");
            itemList.add("儿科");
            showPopupList(itemList, index);
        }
    }

    private void showPopupList(List<String> items, final int filterIndex) {
        // A new content view and TextAdapter are inflated for every opening, while the PopupWindow
        // itself is shared.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getSelf()).inflate(R.layout.popup_recycler_view, null);
        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.pop_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getSelf()));
        TextAdapter adapter = new TextAdapter();
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<String>() {
            @Override
            public void onItemClick(int position, String item) {
                // popupWindow is non-null by the time an item can be tapped, because showPopup
                // creates it before the list is shown.
                filterView.getItemView(filterIndex).setText(item);
                popupWindow.dismiss();
            }
        });
        adapter.setData(items);
        recyclerView.setAdapter(adapter);

        // Tapping popup_out_view closes the popup without changing the filter.
        layout.findViewById(R.id.popup_out_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        showPopup(layout);
    }

    private void showPopup(View view) {
        // The popup is created only once. The dismiss listener set here resets the filter bar to
        // no selection (-1) every time any list closes.
        if (popupWindow == null) {
            Logger.info("popupWindow == null");
            popupWindow = new PopupWindow(getSelf());
            // Giving the window a background drawable and focus lets outside taps and the back key
            // dismiss it.
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    filterView.setSelectedPosition(-1);
                }
            });
        }
        // Full width and height combined with showAsDropDown make the popup cover the area below
        // the filter bar.
        popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(view);
        // If a list is still showing, it is dismissed before the window is shown again with the
        // new content view. That dismissal also runs onDismiss.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow.showAsDropDown(filterView);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_back:
                onBackPressed();
                break;
            case R.id.search_search:
                search();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Any open popup is closed before the activity is destroyed.
        if (popupWindow != null) popupWindow.dismiss();
        super.onDestroy();
    }
}
