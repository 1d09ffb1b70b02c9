/*
 * Lets the user search videos by keyword, switching between a word list (hot words or suggestions)
 * and a paged result list. Edits in the box pass through afterTextChanged to showWords, which
 * hides the results, cancels any pending suggestion request, and shows either the cached hot words
 * or fresh suggestions. Picking a word, pressing the IME search key or tapping the search button
 * goes to search, which sets keyword and loads page 1 through loadVideos. keyword is the shared
 * state: it is empty while words are shown and holds the query while results are shown, so refresh
 * and paging reuse it.
 */
package com.tormelio.video.activity;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.tormelio.video.R;
import com.tormelio.video.adapter.SearchVideoAdapter;
import com.tormelio.video.adapter.TextAdapter;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.VideoEntity;
import com.p.library.en.Page;
import com.p.library.en.Result;
import com.p.library.util.ImageLoader;
import com.p.library.util.MessageUtils;
import com.p.library.util.StatusBarUtils;
import com.p.library.widget.recycler.BaseRecyclerAdapter;
import com.p.library.widget.recycler.RecyclerViewM;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keyword search of videos: hot words while the box is empty, suggestions while typing, and the
 * paged results after a word is picked or search is pressed.
 */
public class SearchWordsActivity extends AppBaseActivity implements View.OnClickListener {

    private EditText searchInput;
    private View wordsLayout;
    private TextView wordsTitle;
    private TextAdapter wordsAdapter;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerViewM recyclerView;
    private SearchVideoAdapter adapter;

    /**
     * Filled by loadHotWords; the adapter always gets a copy, so changes to this cache do not
     * alter the list it is showing.
     */
    private List<String> hotWords = new ArrayList<>();
    /**
     * Only the latest suggestion request is kept, so it can be cancelled before a newer request or
     * a search replaces the list.
     */
    private Disposable suggestDisposable;
    /**
     * The keyword of the results shown; setting the box to it does not ask for suggestions.
     */
    private String keyword = "";

    public static void start(Context context) {
        Intent intent = new Intent(context, SearchWordsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_words);
        initViews();
        // At this point hotWords is still empty, so the title shows over an empty list until the
        // hot-word reply fills it.
        showWords("");
        loadHotWords();
    }

    private void initViews() {
        findViewById(R.id.search_back).setOnClickListener(this);
        findViewById(R.id.search_search).setOnClickListener(this);
        searchInput = (EditText) findViewById(R.id.search_words_edit);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Other editor actions return false so their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(searchInput.getText().toString().trim());
                    result = true;
                }
                return result;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                // While results are shown, only a change away from their keyword goes back to the words.
                if (TextUtils.isEmpty(text) || !TextUtils.equals(text, keyword)) {
                    // Example: after a search for "cat", the box holds "cat", which equals
                    // keyword, so the results stay; typing "cats" differs and brings back
                    // suggestions for "cats".
                    showWords(text);
                }
            }
        });

        wordsLayout = findViewById(R.id.search_words_layout);
        wordsTitle = (TextView) findViewById(R.id.search_words_title);
        RecyclerView wordsRecycler = (RecyclerView) findViewById(R.id.search_words_list);
        wordsRecycler.setLayoutManager(new LinearLayoutManager(getSelf()));
        wordsAdapter = new TextAdapter();
        wordsAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<String>() {
            @Override
            public void onItemClick(int position, String item) {
                // search writes the picked word into the box, but it sets keyword first, so that
                // text change does not bring the word list back.
                search(item);
            }
        });
        wordsRecycler.setAdapter(wordsAdapter);

        recyclerView = (RecyclerViewM) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getSelf()));
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        ImageLoader.setRefreshListener(refreshLayout, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads page 1 of the current keyword.
                loadVideos(1);
            }
        });
        // A result row opens VideoDetailActivity from SearchVideoAdapter itself.
        adapter = new SearchVideoAdapter(getSelf());
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadListener(new RecyclerViewM.OnLoadListener() {
            @Override
            public void onLoad(int page) {
                // RecyclerViewM supplies the page number, and loadVideos passes it straight to the
                // request.
                loadVideos(page);
            }
        });
    }

    /**
     * Hides the results and shows the hot words for an empty text, else its suggestions.
     */
    private void showWords(String text) {
        // Clearing keyword leaves the results state, so loadHotWords may show hot words again and
        // any later text counts as a change.
        keyword = "";
        refreshLayout.setVisibility(View.GONE);
        wordsLayout.setVisibility(View.VISIBLE);
        // Cancels the earlier text's suggestion request so its late reply cannot overwrite the
        // list for the newer text.
        if (suggestDisposable != null && !suggestDisposable.isDisposed()) {
            suggestDisposable.dispose();
        }
        if (TextUtils.isEmpty(text)) {
            wordsTitle.setVisibility(View.VISIBLE);
            wordsAdapter.setData(new ArrayList<>(hotWords));
        } else {
            wordsTitle.setVisibility(View.GONE);
            // Old suggestions are cleared so they are not shown while the new reply is pending.
            wordsAdapter.setData(null);
            loadSuggestions(text);
        }
    }

    private void loadHotWords() {
        VideoApi.loadHotKeywords()
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) {
                        addSubscription(disposable);
                    }
                })
                .subscribe(new Consumer<Result<List<Map>>>() {
                    @Override
                    public void accept(Result<List<Map>> result) {
                        // The cache is rebuilt on each reply and stays empty if the result is
                        // null; String.valueOf turns a missing "keyWord" value into the text
                        // "null".
                        hotWords.clear();
                        if (result.getResult() != null) {
                            for (Map map : result.getResult()) {
                                hotWords.add(String.valueOf(map.get("keyWord")));
                            }
                        }
                        // Shown only if the box is still empty and no results are up.
                        if (TextUtils.isEmpty(searchInput.getText().toString().trim()) && TextUtils.isEmpty(keyword)) {
                            wordsAdapter.setData(new ArrayList<>(hotWords));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // On failure the hot-word list stays empty and only a toast is shown.
                        MessageUtils.showShortToast(throwable.getMessage());
                    }
                });
    }

    private void loadSuggestions(final String text) {
        VideoApi.suggestKeywords(text)
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) {
                        // Kept so showWords and search can cancel it, and also registered with
                        // addSubscription like the other requests.
                        suggestDisposable = disposable;
                        addSubscription(disposable);
                    }
                })
                .subscribe(new Consumer<Result<List<String>>>() {
                    @Override
                    public void accept(Result<List<String>> result) {
                        // Replaces the whole list with the reply, including a null result.
                        wordsAdapter.setData(result.getResult());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        MessageUtils.showShortToast(throwable.getMessage());
                    }
                });
    }

    /**
     * Puts the word in the box and shows its first page of results.
     */
    private void search(String text) {
        // Blank text only shows the hint toast and leaves the current screen as it is.
        if (TextUtils.isEmpty(text)) {
            MessageUtils.showShortToast(getString(R.string.search_hint));
            return;
        }
        if (suggestDisposable != null && !suggestDisposable.isDisposed()) {
            suggestDisposable.dispose();
        }
        // keyword must be set before setText: afterTextChanged then sees text equal to keyword and
        // skips showWords, which would otherwise clear keyword and hide the results just shown.
        keyword = text;
        // The text is set only when it differs, so a search started from the box itself causes no
        // extra text change.
        if (!TextUtils.equals(searchInput.getText().toString().trim(), text)) {
            searchInput.setText(text);
        }
        searchInput.setSelection(searchInput.length());
        StatusBarUtils.hideSoftInput(getSelf());
        wordsLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        // Old results are cleared, and the spinner is turned on by hand because
        // setRefreshing(true) does not call the refresh listener, so loadVideos(1) is called
        // directly.
        adapter.setData(null);
        refreshLayout.setRefreshing(true);
        loadVideos(1);
    }

    private void loadVideos(final int page) {
        VideoApi.searchVideos(page, keyword, 0, 0, 0)
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) {
                        addSubscription(disposable);
                    }
                })
                .subscribe(new Consumer<Result<Page<VideoEntity>>>() {
                    @Override
                    public void accept(Result<Page<VideoEntity>> result) {
                        List<VideoEntity> list = result.getResult().getContent();
                        // Page 1 replaces the list and stops the spinner, which only page-1 loads
                        // start; later pages are appended.
                        if (page == 1) {
                            adapter.setData(list);
                            refreshLayout.setRefreshing(false);
                        } else {
                            adapter.addData(list);
                        }
                        // Passes the reply's total page count and current page number to
                        // RecyclerViewM for its paging.
                        recyclerView.setPageInfo(result.getResult().getTotalPages(), result.getResult().getNumber());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        // A failure on any page shows the message in the footer and as a toast,
                        // and stops the spinner.
                        recyclerView.setFooterMsg(e.getMessage());
                        refreshLayout.setRefreshing(false);
                        MessageUtils.showShortToast(e.getMessage());
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_back:
                onBackPressed();
                break;
            case R.id.search_search:
                search(searchInput.getText().toString().trim());
                break;
        }
    }
}
