/*
 * Shows a paged list of experts narrowed by region, department and sort order, keeping the three
 * filter values in fields that every loadPage call sends to VideoApi.searchDoctors. onViewCreated
 * fills an empty adapter from the stored Expert rows and then requests page 1; pull-to-refresh and
 * filter changes also request page 1, while the list's load listener asks for later pages. The
 * adapter and filter values outlive the view, but onDestroyView drops the popups and nulls the
 * view fields, so loadPage callbacks check recyclerView before touching views. Follow changes
 * arrive over EventBus between onCreate and onDestroy.
 */
package com.tormelio.video.fragment;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tormelio.video.R;
import com.tormelio.video.activity.AppBaseActivity;
import com.tormelio.video.activity.ExpertDetailActivity;
import com.tormelio.video.activity.SearchExpertActivity;
import com.tormelio.video.adapter.ExpertAdapter;
import com.tormelio.video.adapter.TextAdapter;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.AddressEntity;
import com.tormelio.video.entitys.DbEntity;
import com.tormelio.video.entitys.Department;
import com.tormelio.video.entitys.EvenEn;
import com.tormelio.video.entitys.Expert;
import com.tormelio.video.util.EntityConverter;
import com.tormelio.video.widght.FilterView;
import com.tormelio.video.widght.popup.AddressPopup;
import com.tormelio.video.widght.popup.DepartmentPopup;
import com.p.library.en.Page;
import com.p.library.en.Result;
import com.p.library.util.ImageLoader;
import com.p.library.util.MessageUtils;
import com.p.library.util.ScreenUtils;
import com.p.library.widget.recycler.BaseRecyclerAdapter;
import com.p.library.widget.recycler.FullyLinearLayoutManager;
import com.p.library.widget.recycler.RecyclerViewM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 专家 tab: experts filtered by region, department and sort, with paging and pull to refresh.
 * The unfiltered first page is kept in the Expert table and shown while the network answers.
 */
public class ExpertFragment extends AppBaseFragment {

    private FilterView filterView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Also serves as the sign that a view exists: loadPage's callbacks test it before using
     * refreshLayout or paging.
     */
    private RecyclerViewM recyclerView;
    private ExpertAdapter adapter;

    /**
     * The three popups are built lazily on first opening and reused until onDestroyView nulls
     * them, so the next view gets new ones anchored to its own filterView.
     */
    private AddressPopup addressPopup;
    private DepartmentPopup departmentPopup;
    private PopupWindow popupWindow;

    /**
     * 0 means "all" for region and department, and the default order for sort.
     */
    private long addressId;
    private long deptId;
    /**
     * Position in the expert_sort array picked in showSortOptions; picking the third entry sets it
     * to 2.
     */
    private int shortIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans onCreate to onDestroy, so events can arrive while no view exists;
        // eventRefreshAttention only touches the adapter, which survives view rebuilds.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_expert, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 先显示保存的第一页，再请求网络
        if (adapter.getItemCount() == 0) {
            adapter.setData(Expert.findAll(Expert.class));
        }
        // Page 1 is requested on every view creation, even when stored rows are already shown; the
        // spinner runs until onNext or onError stops it.
        refreshLayout.setRefreshing(true);
        loadPage(1);
    }

    @Override
    public void onDestroyView() {
        // After super, the popups are closed and the view fields nulled, which lets loadPage's
        // late callbacks see that the view is gone.
        super.onDestroyView();
        if (addressPopup != null) {
            addressPopup.detach();
            addressPopup.dismiss();
            addressPopup = null;
        }
        if (departmentPopup != null) {
            departmentPopup.detach();
            departmentPopup.dismiss();
            departmentPopup = null;
        }
        // The sort window is dismissed only if showing but nulled either way, so showSortOptions
        // creates a new one next time.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow = null;
        refreshLayout = null;
        recyclerView = null;
    }

    private void initViews(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Same as HomeFragment: the main screen draws under the status bar.
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop() + ScreenUtils.getStatusBarHeight(getContext()), v.getPaddingRight(), v.getPaddingBottom());
        }
        v.findViewById(R.id.expert_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), SearchExpertActivity.class));
            }
        });

        filterView = (FilterView) v.findViewById(R.id.expert_filter);
        // 0 - 地区，1 - 科室，2 - 排序
        filterView.setItems(getResources().getStringArray(R.array.expert_condition), new FilterView.OnFilterClickListener() {
            @Override
            public void onItemClick(TextView view, int position) {
                // A click on an item whose TextView is already selected unselects it and closes
                // every popup instead of reopening; any position above 1 opens the sort list.
                filterView.setSelectedPosition(position);
                if (view.isSelected()) {
                    view.setSelected(false);
                    dismissPopups();
                } else {
                    view.setSelected(true);
                    if (position == 0) {
                        showAddressPopup();
                    } else if (position == 1) {
                        showDepartmentPopup();
                    } else {
                        showSortOptions();
                    }
                }
            }
        });

        recyclerView = (RecyclerViewM) v.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        ImageLoader.setRefreshListener(refreshLayout, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads page 1 with the current filter values.
                loadPage(1);
            }
        });
        // The adapter outlives the view, so a rebuilt view shows the rows it already has.
        if (adapter == null) {
            // The cast requires the host activity to be an AppBaseActivity.
            adapter = new ExpertAdapter((AppBaseActivity) getActivity());
            adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<Expert>() {
                @Override
                public void onItemClick(int position, Expert item) {
                    ExpertDetailActivity.start(getActivity(), EntityConverter.toDoctor(item));
                }
            });
        }
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadListener(new RecyclerViewM.OnLoadListener() {
            @Override
            public void onLoad(int page) {
                // Any page other than 1 is appended by loadPage rather than replacing the list.
                loadPage(page);
            }
        });
    }

    /**
     * Each check makes this a no-op for a popup that was never opened or is already closed.
     */
    private void dismissPopups() {
        if (addressPopup != null) addressPopup.dismiss();
        if (departmentPopup != null) departmentPopup.dismiss();
        if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
    }

    /**
     * Every popup's dismissal clears the selected state in the filter bar.
     */
    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            if (filterView != null) filterView.setSelectedPosition(-1);
        }
    };

    private void showAddressPopup() {
        if (addressPopup == null) {
            // Built once and reused; each opening anchors it below filterView.
            addressPopup = new AddressPopup(1, getActivity(), new AddressPopup.OnAddressSelectedListener() {
                @Override
                public void onAddressSelected(AddressEntity province, AddressEntity city, AddressEntity area) {
                    // 最深一级选中的地区；"全部" 的 id 为 0，此时取上一级
                    AddressEntity address = province;
                    if (area != null && area.getId() != 0) {
                        address = area;
                    } else if (city != null && city.getId() != 0) {
                        address = city;
                    }
                    // An id of 0 restores the default label from expert_condition; for example
                    // province id 5 with city id 0 and no area picks the province, labels it with
                    // its name and sets addressId to 5.
                    filterView.getItemView(0).setText(address.getId() == 0 ? getResources().getStringArray(R.array.expert_condition)[0] : address.getName());
                    // Picking the region already in use only relabels the item and does not
                    // reload.
                    if (addressId != address.getId()) {
                        addressId = address.getId();
                        refreshLayout.setRefreshing(true);
                        loadPage(1);
                    }
                }
            }, dismissListener);
        }
        addressPopup.show(filterView);
    }

    private void showDepartmentPopup() {
        if (departmentPopup == null) {
            departmentPopup = new DepartmentPopup(getActivity(), false, new DepartmentPopup.OnDepartmentSelectedListener() {
                @Override
                public void onDepartmentSelected(Department parent, Department child) {
                    // 选了子科室用子科室，否则用父科室（"全部" 为 0）
                    Department department = child != null && child.getId() != 0 ? child : parent;
                    // Same labeling rule as the region item, using the second default label.
                    filterView.getItemView(1).setText(department.getId() == 0 ? getResources().getStringArray(R.array.expert_condition)[1] : department.getName());
                    // A reload happens only when the chosen department id differs from deptId.
                    if (deptId != department.getId()) {
                        deptId = department.getId();
                        refreshLayout.setRefreshing(true);
                        loadPage(1);
                    }
                }
            }, dismissListener);
        }
        departmentPopup.show(filterView);
    }

    /**
     * The list and its adapter are rebuilt on every opening, while the PopupWindow itself is kept
     * and only its content replaced.
     */
    private void showSortOptions() {
        final List<String> items = new ArrayList<>();
        Collections.addAll(items, getResources().getStringArray(R.array.expert_sort));
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.popup_recycler_view, null);
        RecyclerView sortRecycler = (RecyclerView) layout.findViewById(R.id.pop_recycler_view);
        sortRecycler.setLayoutManager(new FullyLinearLayoutManager(getContext()));
        TextAdapter sortAdapter = new TextAdapter();
        sortAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<String>() {
            @Override
            public void onItemClick(int position, String item) {
                // The position is the shortIndex sent to the server; the first is the default.
                if (shortIndex != position) {
                    filterView.getItemView(2).setText(position == 0 ? getResources().getStringArray(R.array.expert_condition)[2] : item);
                    shortIndex = position;
                    refreshLayout.setRefreshing(true);
                    loadPage(1);
                }
                // The window closes whether or not the order changed, so picking the current order
                // just closes the list.
                popupWindow.dismiss();
            }
        });
        sortAdapter.setData(items);
        sortRecycler.setAdapter(sortAdapter);
        // Tapping the area around the list closes the window, which also fires dismissListener.
        layout.findViewById(R.id.popup_out_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // The dismiss listener and background are set only when the window is first created; size,
        // outside touch and content are reapplied each time it opens.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(getContext());
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(dismissListener);
        }
        // MATCH_PARENT in both directions lets the layout's outer view cover the screen below the
        // filter bar.
        popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(layout);
        popupWindow.showAsDropDown(filterView);
    }

    /**
     * Page 1 replaces the list and other pages append. Called by MainActivity after a login.
     */
    public void loadPage(final int page) {
        // The filter fields are read when the request is made, so a change made just before a
        // reload is included; the keyword is always empty here.
        VideoApi.searchDoctors(addressId, deptId, "", shortIndex, page)
                .subscribe(new Observer<Result<Page<Expert>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addSubscription(d);
                    }

                    @Override
                    public void onNext(Result<Page<Expert>> result) {
                        List<Expert> list = result.getResult().getContent();
                        // Page 1 replaces the adapter's rows; any other page appends to them.
                        if (page == 1) {
                            // 只保存没有筛选的第一页，下次打开时先显示
                            if (addressId == 0 && deptId == 0 && shortIndex == 0) {
                                // Deleting before saving leaves the table holding only the latest
                                // unfiltered first page.
                                DbEntity.deleteAll(Expert.class);
                                DbEntity.saveAll(list);
                            }
                            // The adapter is updated even when no view exists, since it survives
                            // until the next view attaches it.
                            adapter.setData(list);
                        } else {
                            adapter.addData(list);
                        }
                        if (recyclerView != null) {
                            refreshLayout.setRefreshing(false);
                            // Total pages and the current page number come from the response's
                            // Page, which drives further onLoad calls.
                            recyclerView.setPageInfo(result.getResult().getTotalPages(), result.getResult().getNumber());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (recyclerView != null) {
                            refreshLayout.setRefreshing(false);
                            recyclerView.setFooterMsg(e.getMessage());
                        }
                        // The toast appears even when the view is gone.
                        MessageUtils.showShortToast(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Follow changes made on other screens; events this list's own adapter sent are skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventRefreshAttention(EvenEn.refreshAttentionExpert st) {
        // ThreadMode.MAIN delivers on the main thread, so the adapter may update its rows
        // directly; adapter is null until the first initViews.
        if (adapter != null && st.code != adapter.hashCode()) {
            adapter.updateFollowState(st.expertId, st.isAttention);
        }
    }
}
