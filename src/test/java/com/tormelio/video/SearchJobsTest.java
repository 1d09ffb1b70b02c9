/*
 * Robolectric tests for video search with its filter popups and paging, keyword search with hot
 * words and suggestions, expert search filters, hospital choice and the in-app web page. List
 * contents are read from RecyclerViews: rows counts adapter items less the trailing status row,
 * and row scrolls to a position and waits until it is laid out. Filter popups are reached as the
 * application's latest PopupWindow; open taps a filter tab and returns the options it shows, and
 * pick taps the option whose text matches. Requests go to the test server, which one test stops to
 * check how failures look.
 */
package com.tormelio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tormelio.video.activity.ChooseHospitalActivity;
import com.tormelio.video.activity.MainActivity;
import com.tormelio.video.activity.SearchExpertActivity;
import com.tormelio.video.activity.SearchVideoActivity;
import com.tormelio.video.activity.SearchWordsActivity;
import com.tormelio.video.activity.VideoDetailActivity;
import com.tormelio.video.activity.WebActivity;
import com.tormelio.video.adapter.TextAdapter;
import com.tormelio.video.entitys.Channel;
import com.tormelio.video.entitys.Hospital;
import com.tormelio.video.entitys.VideoEntity;
import com.tormelio.video.widght.FilterView;
import com.p.library.util.ScreenUtils;
import com.p.library.widget.recycler.FullyLinearLayoutManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SearchJobsTest extends AppTest {

    @Test
    public void videoSearchFiltersPagesAndOpensAVideo() throws Exception {
        Channel.getSuggestChannel().save();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.home_video_search).performClick();
        SearchVideoActivity search = next(main, SearchVideoActivity.class);
        RecyclerView list = (RecyclerView) search.findViewById(R.id.recycler_view);
        FilterView filter = (FilterView) search.findViewById(R.id.search_video_filter);
        idleUntil(() -> rows(list) > 0);
        // The first page holds 20 videos; scrolling to its end loads the next page.
        assertEquals(20, rows(list));
        assertEquals("高血压的日常管理", title(list, 0));
        // the list pages on scroll
        list.scrollToPosition(rows(list));
        idleUntil(() -> rows(list) > 20);
        assertEquals(26, rows(list));
        // 26 videos in all, so the status row sits at adapter position 26 and reads that there is
        // no more.
        assertTrue(visibleText(row(list, 26)).contains("没有更多了"));

        // channels (type 2) with "all" first; a changed choice reloads from page 1 and relabels
        assertEquals("全部\n心血管\n神经\n儿科\n妇产\n骨科\n养生\n", open(filter, 0));
        // Picking a new channel reloads from page 1, so the list shrinks from 26 to that channel's
        // 5 videos, and the tab takes the channel's name.
        pick("心血管");
        idleUntil(() -> rows(list) < 26);
        assertEquals(5, rows(list));
        assertEquals("心血管", filter.getItemView(0).getText().toString());
        // groups (type 3)
        assertEquals("全部\n科普\n手术\n讲座\n", open(filter, 1));
        pick("手术");
        idleUntil(() -> rows(list) < 5);
        assertEquals("冠脉支架手术全过程", title(list, 0));
        assertEquals("手术", filter.getItemView(1).getText().toString());
        // "all" restores the filter's own label
        open(filter, 0);
        // Choosing "全部" relabels the tab with its own name "频道" again.
        pick("全部");
        idleUntil(() -> rows(list) > 1);
        assertEquals(4, rows(list));
        assertEquals("频道", filter.getItemView(0).getText().toString());
        // sort lists search_video_sort
        assertEquals("默认排序\n最新发布\n最多播放\n", open(filter, 2));
        pick("最多播放");
        // Sorting reorders in place, so the wait is for a new first title rather than a new count.
        idleUntil(() -> !"腰椎间盘突出微创手术".equals(title(list, 0)));
        assertEquals("冠脉支架手术全过程", title(list, 0));
        assertEquals("最多播放", filter.getItemView(2).getText().toString());

        // a row opens the video detail
        row(list, 0).performClick();
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("冠脉支架手术全过程", ((VideoEntity) detail.getSerializableExtra("EXTRA_ACTIVITY")).getVideoName());
        // the search bar opens the keyword search
        search.findViewById(R.id.search_video_content).performClick();
        assertEquals(SearchWordsActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void videoSearchPopupKeepsAnUnchangedChoiceAndCapsLongLists() throws Exception {
        // Loads two pages first, so an accidental reload would show up as a drop from 26 rows.
        SearchVideoActivity search = Robolectric.buildActivity(SearchVideoActivity.class).setup().get();
        RecyclerView list = (RecyclerView) search.findViewById(R.id.recycler_view);
        FilterView filter = (FilterView) search.findViewById(R.id.search_video_filter);
        idleUntil(() -> rows(list) > 0);
        list.scrollToPosition(rows(list));
        idleUntil(() -> rows(list) > 20);
        // picking the current choice closes the popup and does not reload
        open(filter, 0);
        assertTrue(filter.getItemView(0).isSelected());
        pick("全部");
        open(filter, 2);
        pick("默认排序");
        int[] idled = {0};
        // The counter ends the wait after 31 rounds even though no reload is expected, and the row
        // count is then checked to still be 26.
        idleUntil(() -> ++idled[0] > 30 || rows(list) != 26);
        assertFalse(popup().isShowing());
        assertFalse(filter.getItemView(2).isSelected());
        assertEquals(26, rows(list));
        assertEquals("频道\n分组\n排序\n", visibleText(filter));
        // tapping the selected filter again closes its popup
        open(filter, 1);
        // Tapping the tab whose popup is open closes it instead of opening it again.
        filter.getChildAt(1).performClick();
        assertFalse(popup().isShowing());

        // up to ten options fit their list; more scroll in a list of 300dp
        Method show = SearchVideoActivity.class.getDeclaredMethod("showPopupList", List.class, int.class);
        show.setAccessible(true);
        List<String> options = new ArrayList<>();
        for (int i = 0; i < 10; i++) options.add("频道" + i);
        show.invoke(search, options, 0);
        assertTrue(popupList().getLayoutManager() instanceof FullyLinearLayoutManager);
        options.add("频道10");
        // The first popup is dismissed before the second one is shown.
        popup().dismiss();
        show.invoke(search, options, 0);
        assertFalse(popupList().getLayoutManager() instanceof FullyLinearLayoutManager);
        assertEquals(ScreenUtils.dpToPx(300), popupList().getLayoutParams().height);
    }

    @Test
    public void searchScreensShowAFailedRequest() throws Exception {
        // With the server down, the first page load toasts an error and the list shows it in its
        // status row at position 0.
        server.stop();
        SearchVideoActivity search = Robolectric.buildActivity(SearchVideoActivity.class).setup().get();
        RecyclerView list = (RecyclerView) search.findViewById(R.id.recycler_view);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
        assertTrue(visibleText(row(list, 0)).contains("网络错误"));
        // Resets the toast record, so the next check sees only the toast from the filter tap.
        ShadowToast.reset();
        // the channel filter shows the failure instead of a popup
        ((FilterView) search.findViewById(R.id.search_video_filter)).getChildAt(0).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
        // The channel options come from the server, so no popup opens; popup() may be null if none
        // was ever shown.
        assertTrue(popup() == null || !popup().isShowing());

        ChooseHospitalActivity choose = Robolectric.buildActivity(ChooseHospitalActivity.class).setup().get();
        RecyclerView hospitals = (RecyclerView) choose.findViewById(R.id.recycler_view);
        idleUntil(() -> visibleText(hospitals).contains("网络错误"));
        // The hospital list shows only its error row.
        assertEquals("网络错误\n", visibleText(hospitals));
    }

    @Test
    public void keywordSearchShowsHotWordsThenSuggestionsThenResults() throws Exception {
        SearchWordsActivity words = Robolectric.buildActivity(SearchWordsActivity.class).setup().get();
        View wordsLayout = words.findViewById(R.id.search_words_layout);
        RecyclerView wordList = (RecyclerView) words.findViewById(R.id.search_words_list);
        RecyclerView results = (RecyclerView) words.findViewById(R.id.recycler_view);
        EditText box = (EditText) words.findViewById(R.id.search_words_edit);
        idleUntil(() -> wordList.getChildCount() > 0);
        assertEquals("热门搜索\n高血压\n失眠\n儿童发烧\n腰椎\n", visibleText(wordsLayout));
        // suggestions from /video/search while typing
        box.setText("高血");
        // Typing asks the server for suggestions, which replace the hot words under the box.
        idleUntil(() -> visibleText(wordList).contains("高血脂"));
        assertEquals("高血压的日常管理\n高血压用药讲座\n高血脂与饮食\n", visibleText(wordsLayout));
        // a picked word shows its results
        row(wordList, 1).performClick();
        idleUntil(() -> rows(results) > 0);
        // A picked suggestion fills the box, hides the word list and shows that word's single
        // result.
        assertEquals("高血压用药讲座", box.getText().toString());
        assertEquals(View.GONE, wordsLayout.getVisibility());
        assertEquals(1, rows(results));
        assertEquals("高血压用药讲座", title(results, 0));
        // a submitted word shows its results, one page
        box.setText("讲座");
        // Editing the box brings the word list back until a search is made.
        assertEquals(View.VISIBLE, wordsLayout.getVisibility());
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil(() -> rows(results) == 5);
        assertEquals("孕期营养讲座", title(results, 0));
        // Five results fit on one page, so the status row follows at position 5.
        assertTrue(visibleText(row(results, 5)).contains("没有更多了"));
        // an empty box shows the hot words again; searching it shows the hint
        box.setText("");
        idleUntil(() -> visibleText(wordList).contains("腰椎"));
        assertTrue(visibleText(wordsLayout).startsWith("热门搜索\n高血压\n"));
        words.findViewById(R.id.search_search).performClick();
        // Searching with an empty box only toasts a hint.
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expertSearchRelabelsItsFiltersAndEchoesTheSearch() throws Exception {
        SearchExpertActivity search = Robolectric.buildActivity(SearchExpertActivity.class).setup().get();
        FilterView filter = (FilterView) search.findViewById(R.id.search_expert_filter);
        // The expert filters start as region, department and sort, and each relabels with its
        // pick.
        assertEquals("全部地区\n全部科室\n排序\n", visibleText(filter));
        assertEquals("重庆\n北京\n上海\n", open(filter, 0));
        pick("北京");
        assertFalse(popup().isShowing());
        // Picking a region closes the popup and deselects its tab.
        assertFalse(filter.getItemView(0).isSelected());
        assertEquals("全部科室\n精神科\n儿科\n", open(filter, 1));
        pick("儿科");
        assertEquals("北京\n儿科\n排序\n", visibleText(filter));
        // tapping the open filter again closes its popup
        open(filter, 1);
        filter.getChildAt(1).performClick();
        assertFalse(popup().isShowing());
        // sort opens no popup
        filter.getChildAt(2).performClick();
        assertFalse(popup().isShowing());
        assertTrue(filter.getItemView(2).isSelected());

        search.findViewById(R.id.search_search).performClick();
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        EditText box = (EditText) search.findViewById(R.id.search_expert_edit);
        box.setText("张明");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A submitted search is echoed back as a toast.
        assertEquals("张明", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hospitalChoiceReturnsThePickedHospital() throws Exception {
        ChooseHospitalActivity choose = Robolectric.buildActivity(ChooseHospitalActivity.class).setup().get();
        RecyclerView list = (RecyclerView) choose.findViewById(R.id.recycler_view);
        idleUntil(() -> rows(list) > 0);
        // Five hospitals load; typing filters them down to the two that match.
        assertEquals(5, rows(list));
        ((EditText) choose.findViewById(R.id.choose_hospital_edit)).setText("北京");
        idleUntil(() -> rows(list) == 2);
        assertEquals("北京市第一医院\n北京海淀医院\n", visibleText(list));
        row(list, 1).performClick();
        // Tapping a hospital finishes the screen with RESULT_OK and returns the Hospital in
        // EXTRA_ACTIVITY.
        assertTrue(choose.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        assertEquals("北京海淀医院", ((Hospital) shadowOf(choose).getResultIntent().getSerializableExtra("EXTRA_ACTIVITY")).getName());
    }

    @Test
    public void webPageLoadsTheUrlTakesTheTitleAndClosesOnItsEndImage() throws Exception {
        String url = server.getBaseUrl() + "/o/gcm";
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        WebActivity.start(from, url, 1);
        WebActivity web = next(from, WebActivity.class);
        WebView webView = (WebView) web.findViewById(R.id.web_webView);
        TextView title = (TextView) web.findViewById(R.id.title_title);
        View progress = web.findViewById(R.id.web_progress_bar);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // The title shows the URL until the page reports its own title.
        assertEquals(url, title.getText().toString());
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "联系我们");
        assertEquals("联系我们", title.getText().toString());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
        // The progress bar shows while loading and hides at 100.
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        // a link followed in the page loads in it
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url + "?page=2");
        assertEquals(url + "?page=2", shadowOf(webView).getLastLoadedUrl());
        web.findViewById(R.id.title_end_img).performClick();
        assertTrue(web.isFinishing());
    }

    /** Taps the filter and gives the text of the options it shows. */
    private static String open(FilterView filter, int position) throws Exception {
        filter.getChildAt(position).performClick();
        // Waits until the popup is showing and its rows are laid out, since the options can arrive
        // later from the server.
        idleUntil(() -> popup() != null && popup().isShowing() && popupList().getChildCount() > 0);
        return visibleText(popupList());
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static RecyclerView popupList() {
        return (RecyclerView) popup().getContentView().findViewById(R.id.pop_recycler_view);
    }

    /** Taps the popup's row that shows the text. */
    private static void pick(String text) throws Exception {
        RecyclerView list = popupList();
        // The row is found by the text's index in the adapter's data, not by what is on screen, so
        // options that are scrolled out of view can still be picked.
        row(list, ((TextAdapter) list.getAdapter()).getData().indexOf(text)).performClick();
        idleUntil(() -> true);
    }

    private static View row(RecyclerView list, int position) throws Exception {
        // View holders exist only for laid-out positions, so the list is scrolled there first.
        list.scrollToPosition(position);
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView list, int position) throws Exception {
        return ((TextView) row(list, position).findViewById(R.id.item_sv_name)).getText().toString();
    }

    private static int rows(RecyclerView list) {
        // Less one for the status row that the adapter keeps last, which shows "没有更多了" or "网络错误".
        return list.getAdapter().getItemCount() - 1;
    }
}
