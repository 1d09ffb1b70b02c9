/*
 * Shows a searchable list of hospitals and returns the one tapped to the caller as an activity
 * result. A search runs on creation, after every change to the search box and on pull-to-refresh,
 * each time querying with the box's current text and replacing the list with the content of the
 * returned page. Tapping a row places the Hospital under "EXTRA_ACTIVITY" in the result, sets
 * RESULT_OK and finishes.
 */
package com.tormelio.video.activity;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;

import com.tormelio.video.R;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.Hospital;
import com.p.library.en.Page;
import com.p.library.en.Result;
import com.p.library.util.ImageLoader;
import com.p.library.util.MessageUtils;
import com.p.library.util.StatusBarUtils;
import com.p.library.widget.CleanableEditText;
import com.p.library.widget.recycler.BaseRecyclerAdapter;
import com.p.library.widget.recycler.BaseViewHolder;
import com.p.library.widget.recycler.RecyclerViewM;

public class ChooseHospitalActivity extends BaseActivity {

    private CleanableEditText searchEdit;
    private RecyclerViewM recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Built when the activity is constructed, so it already exists when initViews attaches it and
     * registers the click listener.
     */
    private HospitalAdapter adapter = new HospitalAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_hospital);
        initViews();
    }

    private void initViews() {
        initTitleBar();
        showStartImg();
        setTitle("");
        searchEdit = (CleanableEditText) findViewById(R.id.choose_hospital_edit);
        recyclerView = (RecyclerViewM) findViewById(R.id.recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        recyclerView.setLayoutManager(new LinearLayoutManager(getSelf()));
        ImageLoader.setRefreshListener(swipeRefreshLayout, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHospitals();
            }
        });
        recyclerView.setAdapter(adapter);
        // afterTextChanged fires on every edit, so each keystroke starts its own request, and
        // whichever response arrives last sets the list.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                loadHospitals();
            }
        });
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<Hospital>() {
            @Override
            public void onItemClick(int position, Hospital hospital) {
                onHospitalSelected(hospital);
            }
        });
        // The first load runs with the box still empty.
        loadHospitals();
    }

    private void loadHospitals() {
        // The query text is read when the call is made, not when the response arrives.
        VideoApi.searchHospitals(searchEdit.getText().toString())
                .subscribe(new Observer<Result<Page<Hospital>>>() {
                    @Override
                    public void onNext(Result<Page<Hospital>> result) {
                        onResult(result);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addSubscription(disposable);
                    }

                    public void onResult(Result<Page<Hospital>> result) {
                        // Only the page's content list is shown; each response replaces the
                        // earlier list rather than appending to it.
                        adapter.setData(result.getResult().getContent());
                    }

                    @Override
                    public void onError(Throwable e) {
                        // onComplete is not called by RxJava after onError, so it is called here
                        // to stop the refresh spinner; the message then goes to both the footer
                        // and a toast.
                        onComplete();
                        recyclerView.setFooterMsg(e.getMessage());
                        MessageUtils.showShortToast(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        // This screen shows no progress dialog; the refresh spinner is the only
                        // loading state to reset.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    private class HospitalAdapter extends BaseRecyclerAdapter<Hospital> {

        @Override
        protected int getLayoutId() {
            return R.layout.item_choose_hospital;
        }

        @Override
        protected void convert(BaseViewHolder holder, Hospital hospital) {
            holder.setText(R.id.item_choose_hospital, hospital.getName());
        }
    }

    private void onHospitalSelected(Hospital hospital) {
        StatusBarUtils.restore(getSelf());
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // putSerializable takes a Serializable, so Hospital must implement it; the caller reads it
        // back under the same "EXTRA_ACTIVITY" key.
        bundle.putSerializable("EXTRA_ACTIVITY", hospital);
        intent.putExtras(bundle);
        // The result has to be set before finish so the caller receives it.
        setResult(RESULT_OK, intent);
        finish();
    }
}
