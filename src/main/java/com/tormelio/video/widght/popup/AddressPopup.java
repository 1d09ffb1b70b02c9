/*
 * Drop-down picker for a province, city and area, shown as up to three side-by-side lists whose
 * depth is set by level. Provinces come from a local AddressEntity table when it has rows;
 * otherwise they come from VideoApi, which also refills that table. City and area lists are always
 * fetched by parent id, and each list gets a leading all-range entry with id 0. A click either
 * reports the choice and dismisses or loads the next tier, with selectedProvince and selectedCity
 * carrying the earlier picks. Network results are dropped once detach() has been called.
 */
package com.tormelio.video.widght.popup;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.tormelio.video.R;
import com.tormelio.video.adapter.AddressAdapter;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.AddressEntity;
import com.tormelio.video.entitys.AddressResult;
import com.p.library.en.Result;
import com.p.library.util.Logger;
import com.p.library.util.MessageUtils;
import com.p.library.widget.recycler.BaseRecyclerAdapter;

import java.util.List;

public class AddressPopup {

    public interface OnAddressSelectedListener {
        void onAddressSelected(AddressEntity province, AddressEntity city, AddressEntity area);
    }

    private View contentView;
    private PopupWindow popupWindow;
    private Context context;
    private OnAddressSelectedListener listener;

    /**
     * Starts true, but initView sets it false. detach() sets it back, so late responses and errors
     * are then ignored.
     */
    private boolean detached = true;
    private AddressAdapter provinceAdapter = new AddressAdapter(-1);
    private AddressAdapter cityAdapter = new AddressAdapter(-1);
    private AddressAdapter areaAdapter = new AddressAdapter(-1);

    // 3: province only, 2: province and city, 1: province, city and area
    private int level;
    private AddressEntity selectedProvince;
    private AddressEntity selectedCity;

    public AddressPopup(int level, Context context, OnAddressSelectedListener listener, PopupWindow.OnDismissListener dismissListener) {
        this.level = level;
        this.context = context;
        this.listener = listener;
        initView();
        setupPopupWindow(dismissListener);
    }

    /**
     * Runs from the constructor before the window exists. It inflates the content view that
     * setupPopupWindow then installs, wires the three lists and starts the province load.
     */
    public void initView() {
        detached = false;
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_choose_address, null);
        View outsideView = contentView.findViewById(R.id.address_outside);
        outsideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        RecyclerView provinceRecycler = (RecyclerView) contentView.findViewById(R.id.address_province);
        provinceRecycler.setLayoutManager(new LinearLayoutManager(context));
        provinceRecycler.setAdapter(provinceAdapter);
        RecyclerView cityRecycler = (RecyclerView) contentView.findViewById(R.id.address_city);
        cityRecycler.setLayoutManager(new LinearLayoutManager(context));
        cityRecycler.setAdapter(cityAdapter);
        RecyclerView areaRecycler = (RecyclerView) contentView.findViewById(R.id.address_area);
        areaRecycler.setLayoutManager(new LinearLayoutManager(context));
        areaRecycler.setAdapter(areaAdapter);

        // Level 2 hides the area list and level 3 hides city and area. This matches the click
        // handlers, which report at the deepest visible tier.
        if (level == 2) {
            areaRecycler.setVisibility(View.GONE);
        } else if (level == 3) {
            areaRecycler.setVisibility(View.GONE);
            cityRecycler.setVisibility(View.GONE);
        }

        loadAddresses(0, 1);
        provinceAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<AddressEntity>() {
            @Override
            public void onItemClick(int position, AddressEntity entity) {
                selectedProvince = entity;
                // An all-range province, or level 3, ends the pick here with null city and area.
                // Otherwise the lower selections are cleared before the city list is fetched.
                if (level == 3
                        || TextUtils.equals(selectedProvince.getName(), context.getString(R.string.all_range))) {
                    listener.onAddressSelected(selectedProvince, null, null);
                    dismiss();
                } else {
                    cityAdapter.clearSelection();
                    areaAdapter.clearSelection();
                    loadAddresses(selectedProvince.getId(), 2);
                    provinceAdapter.selectPosition(position);
                }
            }
        });
        cityAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<AddressEntity>() {
            @Override
            public void onItemClick(int position, AddressEntity entity) {
                selectedCity = entity;
                if (level == 2
                        || TextUtils.equals(selectedCity.getName(), context.getString(R.string.all_range))) {
                    // An all-range city is reported with an empty name. The entity held by the
                    // city adapter keeps its own name.
                    if (TextUtils.equals(selectedCity.getName(), context.getString(R.string.all_range))) {
                        selectedCity = new AddressEntity(entity.getId(), "");
                    }
                    listener.onAddressSelected(selectedProvince, selectedCity, null);
                    dismiss();
                } else if (level == 1) {
                    areaAdapter.clearSelection();
                    cityAdapter.selectPosition(position);
                    loadAddresses(entity.getId(), 3);
                }
            }
        });
        areaAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<AddressEntity>() {
            @Override
            public void onItemClick(int position, AddressEntity entity) {
                // Area is the last tier, so any click reports all three picks and closes.
                listener.onAddressSelected(selectedProvince, selectedCity, entity);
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

    /**
     * The window is built only once, so only the first call registers dismissListener. The width
     * matches the parent. The empty ColorDrawable background lets outside touches dismiss the window.
     */
    private void setupPopupWindow(PopupWindow.OnDismissListener dismissListener) {
        if (popupWindow == null) {
            Logger.info("popupWindow == null");
            popupWindow = new PopupWindow(context);
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(dismissListener);
        }
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(contentView);
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Here level is the tier being loaded (1 province, 2 city, 3 area) and shadows the field, so
     * the callback reads AddressPopup.this.level for the display depth. parentId is 0 for
     * provinces and the chosen province or city id otherwise.
     */
    private void loadAddresses(final long parentId, final int level) {
        // The cache is read only while the province adapter is still empty. If the table is empty
        // too, control falls through to the network request.
        if (parentId == 0 && level == 1 && provinceAdapter.getItemCount() == 0) {
            List<AddressEntity> addressEntities = AddressEntity.findAll(AddressEntity.class);
            provinceAdapter.setData(addressEntities);
            if (provinceAdapter.getItemCount() > 0) {
                provinceAdapter.addItem(new AddressEntity(0, context.getString(R.string.all_range)), 0);
                // Position 0 is the all-range entry with id 0, so it is selected and no city
                // request is made. For example, cached [A, B] becomes [all, A, B] with all
                // selected.
                if (this.level != 3) {
                    selectedProvince = provinceAdapter.getItem(0);
                    provinceAdapter.selectPosition(0);
                    if (selectedProvince.getId() != 0) {
                        loadAddresses(selectedProvince.getId(), 2);
                    }
                }
                return;
            }
        }
        Logger.info("getAddress " + parentId);
        VideoApi.loadAddressList(parentId)
                .subscribe(new Consumer<Result<AddressResult>>() {
                    @Override
                    public void accept(Result<AddressResult> result) {
                        if (!detached) {
                            List<AddressEntity> addressEntities = result.getResult().getAreas();
                            if (level == 1) {
                                // Only a province response replaces the cached table, and it does
                                // so before the all-range entry is added, so the cache holds only
                                // real provinces.
                                AddressEntity.deleteAll(AddressEntity.class);
                                AddressEntity.saveAll(addressEntities);
                            }

                            // Inserted into the returned list itself, before it is handed to an
                            // adapter.
                            addressEntities.add(0, new AddressEntity(0, context.getString(R.string.all_range)));

                            if (level == 1) {
                                provinceAdapter.setData(addressEntities);
                                if (AddressPopup.this.level != 3) {
                                    // Unlike the cached path, a fresh province list selects index
                                    // 1, the first real province, and fetches its cities.
                                    provinceAdapter.selectPosition(1);
                                    selectedProvince = provinceAdapter.getItem(1);
                                    loadAddresses(selectedProvince.getId(), 2);
                                }
                            } else if (level == 2) {
                                cityAdapter.setData(addressEntities);
                                if (AddressPopup.this.level == 1) {
                                    selectedCity = cityAdapter.getItem(0);
                                    if (!TextUtils.equals(selectedCity.getName(), context.getString(R.string.all_range))) {
                                        cityAdapter.selectPosition(0);
                                        loadAddresses(selectedCity.getId(), 3);
                                    }
                                }
                            } else {
                                areaAdapter.setData(addressEntities);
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
     * Linear search by id. When nothing matches, index ends equal to the item count and the call
     * does nothing. For example, ids [0, 11, 12] with provinceId 12 give index 2, which is
     * selected and its cities fetched, while id 0 selects all-range without a fetch. Ignored at
     * level 3.
     */
    public void selectProvince(long provinceId) {
        if (level != 3) {
            int index = 0;
            for (AddressEntity addressEntity : provinceAdapter.getData()) {
                if (addressEntity.getId() == provinceId) {
                    break;
                }
                index++;
            }
            if (index < provinceAdapter.getItemCount()) {
                selectedProvince = provinceAdapter.getItem(index);
                provinceAdapter.selectPosition(index);
                cityAdapter.clearSelection();
                areaAdapter.clearSelection();
                if (selectedProvince.getId() != 0) {
                    loadAddresses(selectedProvince.getId(), 2);
                }
            }
        }
    }

    /**
     * Opens below refView and retries the province load if the list is still empty, such as after
     * a failed first request.
     */
    public void show(View refView) {
        getPopupWindow().showAsDropDown(refView);
        if (provinceAdapter.getItemCount() == 0) {
            loadAddresses(0, 1);
        }
    }

}
