/*
 * Two-tier department picker that opens either as a drop-down below a view or, in full-screen
 * mode, as a centered dialog over a half-transparent backdrop. Top-level departments come from a
 * local Department table when it has rows; otherwise they come from VideoApi, which also refills
 * the table. Child departments are always fetched by parent id, and outside full-screen mode each
 * list gets a leading all-range entry with id 0. Clicking a parent loads its children, or reports
 * at once for all-range; clicking a child reports both and dismisses. Responses are ignored after
 * detach().
 */
package com.tormelio.video.widght.popup;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.tormelio.video.R;
import com.tormelio.video.adapter.DepartmentAdapter;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.Department;
import com.p.library.en.Page;
import com.p.library.en.Result;
import com.p.library.util.Logger;
import com.p.library.util.MessageUtils;
import com.p.library.util.ScreenUtils;
import com.p.library.widget.recycler.BaseRecyclerAdapter;

import java.util.List;

public class DepartmentPopup {

    public interface OnDepartmentSelectedListener {
        void onDepartmentSelected(Department parent, Department child);
    }

    private boolean detached = true;
    private View contentView;
    private PopupWindow popupWindow;
    private Context context;
    private OnDepartmentSelectedListener listener;

    /**
     * Set once by the constructor. It decides the layout, whether all-range entries are added and
     * how show() places the window.
     */
    private boolean fullScreen = false;

    private DepartmentAdapter parentAdapter = new DepartmentAdapter(-1);
    private DepartmentAdapter childAdapter = new DepartmentAdapter(-1);
    private RecyclerView parentRecycler;

    private Department selectedParent, selectedChild;

    public DepartmentPopup(Context context, boolean fullScreen, OnDepartmentSelectedListener listener, PopupWindow.OnDismissListener dismissListener) {
        this.fullScreen = fullScreen;
        this.context = context;
        this.listener = listener;
        initView();
        setupPopupWindow(dismissListener);
    }

    public void initView() {
        detached = false;
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_choose_department, null);
        View outsideView = contentView.findViewById(R.id.address_outside);
        outsideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Full-screen mode hides the outside strip and instead insets the content 40 dp left and
        // right and 100 dp top and bottom, so taps on the dimmed margin reach the root view's
        // dismiss listener.
        if (fullScreen) {
            outsideView.setVisibility(View.GONE);
            View content = contentView.findViewById(R.id.department_content);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) content.getLayoutParams();
            int horiMargin = ScreenUtils.dpToPx(40.0F);
            int vertiMargin = ScreenUtils.dpToPx(100.0F);
            layoutParams.setMargins(horiMargin, vertiMargin, horiMargin, vertiMargin);
            content.setLayoutParams(layoutParams);
            contentView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent_half));
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        parentRecycler = (RecyclerView) contentView.findViewById(R.id.department_parent);
        parentRecycler.setLayoutManager(new LinearLayoutManager(context));
        parentRecycler.setAdapter(parentAdapter);
        RecyclerView childRecycler = (RecyclerView) contentView.findViewById(R.id.department_child);
        childRecycler.setLayoutManager(new LinearLayoutManager(context));
        childRecycler.setAdapter(childAdapter);

        loadDepartments(0, 1);
        parentAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<Department>() {
            @Override
            public void onItemClick(int position, Department entity) {
                selectedParent = entity;
                // The all-range entry exists only outside full-screen mode, so in full-screen mode
                // a parent click always loads children.
                if (TextUtils.equals(selectedParent.getName(), context.getString(R.string.all_range))) {
                    listener.onDepartmentSelected(selectedParent, null);
                    dismiss();
                } else {
                    childAdapter.clearSelection();
                    loadDepartments(selectedParent.getId(), 2);
                    parentAdapter.selectPosition(position);
                }
            }
        });
        childAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<Department>() {
            @Override
            public void onItemClick(int position, Department entity) {
                selectedChild = entity;
                if (TextUtils.equals(selectedChild.getName(), context.getString(R.string.all_range))) {
                    // An all-range child is reported with an empty name. Unlike AddressPopup, this
                    // changes the clicked entity itself rather than a new object.
                    selectedChild.setName("");
                }
                listener.onDepartmentSelected(selectedParent, selectedChild);
                dismiss();
            }
        });
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private void setupPopupWindow(PopupWindow.OnDismissListener dismissListener) {
        if (popupWindow == null) {
            Logger.info("popupWindow == null");
            popupWindow = new PopupWindow(context);
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(dismissListener);
        }
        // Width and height match the parent in both modes. Taps beyond the content land on
        // the outside view or the backdrop.
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(contentView);
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Here level is the tier: 1 for top-level with parentId 0, and 2 for children. A level-1
     * response with any other parentId is ignored.
     */
    private void loadDepartments(final long parentId, final int level) {
        // The cache is read only while the parent list is empty. An empty table falls through to
        // the network request.
        if (parentId == 0 && level == 1 && parentAdapter.getItemCount() == 0) {
            List<Department> departments = Department.findAll(Department.class);
            if (departments.size() > 0) {
                // Position 0 gets selected. Outside full-screen mode that is the all-range entry
                // with id 0, which skips the child fetch. In full-screen mode it is the first real
                // department, whose children are fetched; for example, cached [Sales, Ops] selects
                // Sales and loads its children.
                if (!fullScreen) {
                    departments.add(0, new Department(0, context.getString(R.string.all_range)));
                }
                selectedParent = departments.get(0);
                parentAdapter.setData(departments);
                parentAdapter.selectPosition(0);
                if (selectedParent.getId() != 0) {
                    loadDepartments(selectedParent.getId(), 2);
                }
                return;
            }
        }
        Logger.info("getDepartmentList " + parentId);
        VideoApi.loadDepartments(parentId)
                .subscribe(new Consumer<Result<Page<Department>>>() {
                    @Override
                    public void accept(Result<Page<Department>> result) {
                        if (!detached) {
                            List<Department> departments = result.getResult().getContent();
                            if (level == 1 && parentId == 0) {
                                // The table is replaced before any all-range entry is inserted, so
                                // it stores only real departments.
                                Department.deleteAll(Department.class);
                                Department.saveAll(departments);
                                if (!fullScreen) {
                                    departments.add(0, new Department(0, context.getString(R.string.all_range)));
                                }
                                parentAdapter.setData(departments);
                                // Unlike the cached path, a fresh parent list selects position 0
                                // without fetching children, even in full-screen mode.
                                parentAdapter.selectPosition(0);
                                selectedParent = parentAdapter.getItem(0);
                            } else if (level == 2){
                                if (!fullScreen) {
                                    departments.add(0, new Department(0, context.getString(R.string.all_range)));
                                }
                                childAdapter.setData(departments);
                                // selectedChild is set to the first row without marking it
                                // selected in the adapter. Outside full-screen mode that row is
                                // the all-range entry.
                                selectedChild = childAdapter.getItem(0);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        if (!detached) {
                            MessageUtils.showShortToast(throwable.getMessage());
                        }
                    }
                });
    }

    public void detach () {
        this.detached = true;
    }

    /**
     * Linear search by id: no match leaves index at the item count and nothing happens. A match is
     * selected, scrolled into view and, unless its id is 0, has its children fetched. For example,
     * ids [0, 5, 9] with parentId 9 select index 2.
     */
    public void selectParent(long parentId) {
        int index = 0;
        for (Department bean : parentAdapter.getData()) {
            if (bean.getId() == parentId) {
                break;
            }
            index ++;
        }
        if (index < parentAdapter.getItemCount()) {
            parentAdapter.selectPosition(index);
            selectedParent = parentAdapter.getItem(index);
            childAdapter.clearSelection();
            parentRecycler.scrollToPosition(index);
            if (selectedParent.getId() != 0) {
                loadDepartments(selectedParent.getId(), 2);
            }
        }
    }

    /**
     * Full-screen mode centers the match-parent window; otherwise it opens below refView. Either
     * way, an empty parent list triggers a reload.
     */
    public void show(View refView) {
        if (fullScreen) {
            getPopupWindow().showAtLocation(refView, Gravity.CENTER, 0, 0);
        } else {
            getPopupWindow().showAsDropDown(refView);
        }
        if (parentAdapter.getItemCount() == 0) {
            loadDepartments(0, 1);
        }
    }

}
