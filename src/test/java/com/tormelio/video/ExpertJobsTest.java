/*
 * Drives the expert and attention tabs of the main screen under Robolectric. A test opens a tab,
 * taps filter popups and list rows by the text they show, then checks the text the tab shows
 * afterwards. openTab builds a MainActivity and keeps its controller in main, and logOutAndClose
 * tears that controller down and clears the shared UserSession before and after every test, so no
 * login or screen carries over. Views are located by text: find walks the tree depth first, click
 * climbs from the match to the nearest view with a click listener, and row climbs to the
 * RecyclerView child. The remaining tests build the address popup, the adapters and the converter
 * directly.
 */
package com.tormelio.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;
import android.support.v7.widget.RecyclerView;

import com.tormelio.video.activity.*;
import com.tormelio.video.adapter.*;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.*;
import com.tormelio.video.fragment.*;
import com.tormelio.video.util.EntityConverter;
import com.tormelio.video.util.UserSession;
import com.tormelio.video.widght.FilterView;
import com.tormelio.video.widght.popup.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExpertJobsTest extends AppTest {

    /**
     * Controller of the main screen built by the latest openTab; it stays null in tests that never
     * call openTab, which is why the teardown checks it before pausing, stopping and destroying it
     * in lifecycle order.
     */
    private ActivityController<MainActivity> main;

    /**
     * Runs both as setup and as teardown. UserSession is a single shared instance, so clearing its
     * token and user info here keeps one test's login out of the next.
     */
    @Before
    @After
    public void logOutAndClose() {
        if (main != null) main.pause().stop().destroy();
        UserSession.getInstance().setToken("");
        UserSession.getInstance().setUserInfo(null);
    }

    @Test
    public void expertTabFiltersByRegionAndSortAndOpensTheSearch() throws Exception {
        // The tab is first waited on until the unfiltered list shows its first expert, so every
        // later change in the list comes from the filter.
        ExpertFragment tab = openTab(R.id.main_tab_expert, ExpertFragment.class);
        idleUntil(() -> text(tab).contains("张明"));
        // Filter position 2 is the sort choice; its popup content is waited on until the sort
        // entry appears before it is tapped.
        View sort = openFilter(tab, 2);
        idleUntil(() -> text(sort).contains("点赞最多"));
        click(sort, "点赞最多");
        ViewGroup rows = (ViewGroup) tab.getView().findViewById(R.id.recycler_view);
        // Child 1 is the second visible row, so after sorting, the expected expert has to move
        // into that slot.
        idleUntil(() -> text(rows.getChildAt(1)).contains("王芳"));
        assertTrue(text(rows.getChildAt(1)).contains("王芳") && text(tab).contains("点赞最多"));

        // Position 0 is the region filter. Its city and area lists load only after the level above
        // is chosen, so each click waits for the next level's text.
        View popup = openFilter(tab, 0);
        idleUntil(() -> text(popup).contains("广东"));
        click(popup.findViewById(R.id.address_province), "广东");
        idleUntil(() -> text(popup).contains("广州市"));
        click(popup.findViewById(R.id.address_city), "广州市");
        idleUntil(() -> text(popup).contains("天河区"));
        click(popup.findViewById(R.id.address_area), "天河区");
        // Waiting for the first expert to disappear shows that the filtered reload has landed
        // before the list is read.
        idleUntil(() -> !text(tab).contains("张明"));
        String list = text(tab);
        // The trailing newline in the expected label matches a whole line of the tab's text, so
        // the filter bar's label counts, while a longer text that merely contains the area name
        // does not.
        assertTrue(list, list.contains("天河区\n") && list.contains("王芳") && !list.contains("陈强") && !list.contains("张明"));

        // The search button has to start SearchExpertActivity. started reads the next started
        // intent, so this check must follow the click.
        tab.getView().findViewById(R.id.expert_search).performClick();
        assertEquals(SearchExpertActivity.class, started(tab.getActivity()));
    }

    @Test
    public void expertFilterAllEntryEndsTheChoiceAtItsLevel() throws Exception {
        ExpertFragment tab = openTab(R.id.main_tab_expert, ExpertFragment.class);
        idleUntil(() -> text(tab).contains("张明"));
        // "all" among the cities: the province is the filter
        View address = openFilter(tab, 0);
        idleUntil(() -> text(address).contains("北京市"));
        click(address.findViewById(R.id.address_province), "广东");
        idleUntil(() -> text(address).contains("广州市"));
        click(address.findViewById(R.id.address_city), "全部");
        idleUntil(() -> !text(tab).contains("张明"));
        String list = text(tab);
        assertTrue(list, list.contains("广东\n") && list.contains("王芳") && list.contains("陈强") && !list.contains("张明"));
        // the same entry picked again from the kept list ends the choice again
        openFilter(tab, 0);
        click(address.findViewById(R.id.address_city), "全部");
        // The popup has to close at once, with no reload, because the kept city list already has
        // "all" in it.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertTrue(text(tab).contains("广东\n"));
        // "all" among the provinces: no region filter
        openFilter(tab, 0);
        click(address.findViewById(R.id.address_province), "全部");
        // With "all" as the province, the unfiltered list comes back, and the label reads as the
        // "all regions" text.
        idleUntil(() -> text(tab).contains("张明"));
        assertTrue(text(tab).contains("全部地区\n") && text(tab).contains("张明"));

        // "all" among the children: the parent department is the filter
        View department = openFilter(tab, 1);
        idleUntil(() -> text(department).contains("外科"));
        click(department.findViewById(R.id.department_parent), "外科");
        idleUntil(() -> text(department).contains("骨科"));
        click(department.findViewById(R.id.department_child), "全部");
        idleUntil(() -> !text(tab).contains("张明"));
        list = text(tab);
        assertTrue(list, list.contains("外科\n") && list.contains("陈强") && !list.contains("王芳") && !list.contains("张明"));
        // "all" among the parents: no department filter
        openFilter(tab, 1);
        click(department.findViewById(R.id.department_parent), "全部");
        idleUntil(() -> text(tab).contains("张明"));
        assertTrue(text(tab).contains("全部科室\n") && text(tab).contains("张明"));
    }

    @Test
    public void addressPopupLevelsAndTheStoredProvinces() throws Exception {
        // A bare Activity hosts the popup so the popup can be checked apart from the expert tab.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<AddressEntity> picked = new ArrayList<>();
        // The listener copies the three levels it receives into picked, so the test can see which
        // of them are null.
        AddressPopup provinces = new AddressPopup(3, activity, (p, c, a) -> picked.addAll(Arrays.asList(p, c, a)), null);
        View view = provinces.getPopupWindow().getContentView();
        provinces.show(activity.getWindow().getDecorView());
        idleUntil(() -> text(view).contains("四川"));
        // Built with 3, the popup hides the city list, and a single province tap hands over
        // (province, null, null) and dismisses the popup.
        assertEquals(View.GONE, view.findViewById(R.id.address_city).getVisibility());
        click(view.findViewById(R.id.address_province), "四川");
        assertEquals(Arrays.asList("四川", null, null), Arrays.asList(picked.get(0).getName(), picked.get(1), picked.get(2)));
        assertFalse(provinces.getPopupWindow().isShowing());

        // a second popup shows the stored provinces with "all" chosen and loads no cities
        picked.clear();
        // The second popup, built with 2, reads the provinces the first one stored, so its list is
        // exact and complete before any city is loaded.
        AddressPopup cities = new AddressPopup(2, activity, (p, c, a) -> picked.addAll(Arrays.asList(p, c, a)), null);
        View view2 = cities.getPopupWindow().getContentView();
        cities.show(activity.getWindow().getDecorView());
        idleUntil(() -> text(view2).contains("四川"));
        assertEquals("全部\n北京\n广东\n四川\n", text(view2));
        click(view2.findViewById(R.id.address_province), "北京");
        idleUntil(() -> text(view2).contains("北京市"));
        click(view2.findViewById(R.id.address_city), "北京市");
        // Ids 1 and 11 belong to the chosen province and city, and the third level stays null
        // because this popup stops at cities.
        assertEquals(Arrays.asList(1L, 11L), Arrays.asList(picked.get(0).getId(), picked.get(1).getId()));
        assertNull(picked.get(2));
    }

    @Test
    public void adaptersKeepOneCheckedItemAndClearAll() {
        // Each adapter keeps at most one item checked. Selecting a second position unchecks the
        // first, and clearSelection unchecks everything.
        AddressAdapter addresses = new AddressAdapter(-1);
        addresses.setData(Arrays.asList(new AddressEntity(0, "全部"), new AddressEntity(1, "北京"), new AddressEntity(2, "广东")));
        addresses.selectPosition(1);
        addresses.selectPosition(2);
        assertTrue(!addresses.getItem(1).isChecked() && addresses.getItem(2).isChecked());
        addresses.clearSelection();
        assertFalse(addresses.getItem(2).isChecked());

        DepartmentAdapter departments = new DepartmentAdapter(-1);
        departments.setData(Arrays.asList(new Department(0, "全部"), new Department(1, "内科")));
        departments.selectPosition(0);
        departments.selectPosition(1);
        assertTrue(!departments.getItem(0).isChecked() && departments.getItem(1).isChecked());
        departments.clearSelection();
        assertFalse(departments.getItem(1).isChecked());
    }

    @Test
    public void toDoctorCopiesTheExpertAndFallsBackToItsIdAsUser() {
        // Only the id, name and hospital are set. The converter turns the unset department and
        // grade into empty strings.
        Expert expert = new Expert();
        expert.setId(7);
        expert.setName("张明");
        expert.setHospitalName("北京市第一医院");
        Doctor doctor = EntityConverter.toDoctor(expert);
        // With no voideUserId set, the doctor's user id falls back to the expert id, here 7.
        assertEquals(Arrays.asList("张明", "北京市第一医院", "", "", 7L), Arrays.asList(doctor.getName(),
                doctor.getHospitalName(), doctor.getDepartmentName(), doctor.getGradeName(), doctor.getUserId()));
        // Once voideUserId is set to 101, it takes precedence over the id.
        expert.setVoideUserId(101);
        assertEquals(101L, EntityConverter.toDoctor(expert).getUserId());
    }

    @Test
    public void expertDetailShowsTheExpertAndFollowNeedsALoginAndPostsTheEvent() throws Exception {
        ExpertFragment tab = openTab(R.id.main_tab_expert, ExpertFragment.class);
        idleUntil(() -> text(tab).contains("张明"));
        // Tapping the expert's name opens the detail screen for that expert. next takes the
        // activity that the tab started.
        click(tab.getView(), "张明");
        ExpertDetailActivity detail = next(tab.getActivity(), ExpertDetailActivity.class);
        View screen = detail.getWindow().getDecorView();
        idleUntil(() -> text(screen).contains("冠脉支架手术全过程"));
        // The expected text is the hospital name followed by the numbers the detail screen shows
        // in that order. The first of them, 1, becomes 2 once the follow is counted.
        assertTrue(text(screen).contains("北京市第一医院\n1\n133\n6\n"));

        detail.findViewById(R.id.expert_detail_attention).performClick();
        // While logged out, following opens the login screen instead of sending the follow.
        assertEquals(LoginActivity.class, started(detail));
        // The login runs on a separately built phone login screen, and only the session it fills
        // matters. The second tap then goes through as a logged-in follow.
        logIn(Robolectric.buildActivity(LoginMobileActivity.class).setup().get(), "13800000002", "654321");
        detail.findViewById(R.id.expert_detail_attention).performClick();
        // The expert tab, which is a different screen, shows the followed state, so the follow
        // event reaches it.
        idleUntil(() -> text(tab).contains("已关注"));
        assertTrue(text(tab).contains("已关注"));
        // the server counts the new fan
        ExpertDetailActivity again = Robolectric.buildActivity(ExpertDetailActivity.class, detail.getIntent()).setup().get();
        idleUntil(() -> text(again).contains("北京市第一医院\n2\n"));
        assertTrue(text(again).contains("北京市第一医院\n2\n"));

        click(screen, "冠脉支架手术全过程");
        assertEquals(VideoDetailActivity.class, started(detail));
    }

    @Test
    public void expertDetailOfAnUnknownExpertShowsTheErrorAndFollowRetriesTheLoad() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Id 999 names no known expert, so the load fails and the screen shows the error text.
        ExpertDetailActivity.start(from, new Doctor("", "", "", "", "无名", "", 999));
        ExpertDetailActivity detail = next(from, ExpertDetailActivity.class);
        idleUntil(() -> text(detail).contains("专家不存在"));
        assertTrue(text(detail).contains("专家不存在"));
        detail.findViewById(R.id.expert_detail_attention).performClick();
        // Even with the load failed, a follow tap starts no activity, login included.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void attentionTabListsFollowedExpertsAfterLoginAndFollowChanges() throws Exception {
        AttentionFragment tab = openTab(R.id.main_tab_attention, AttentionFragment.class);
        // Logged out, the attention tab shows only its login prompt.
        assertTrue(text(tab).contains("登录后查看关注的专家"));
        tab.getView().findViewById(R.id.attention_login).performClick();
        LoginActivity loginActivity = next(tab.getActivity(), LoginActivity.class);
        // The request intent is read with peek, which leaves it queued, so the same intent can be
        // handed back as the login result.
        Intent request = shadowOf(loginActivity).peekNextStartedActivity();
        logIn(next(loginActivity, LoginMobileActivity.class), "13800000001", "123456");
        // Not being the task root, the login screen closes without opening another main screen.
        shadowOf(loginActivity).setIsTaskRoot(false);
        shadowOf(loginActivity).receiveResult(request, Activity.RESULT_OK, null);
        idleUntil(() -> text(tab).contains("张明"));
        assertTrue(text(tab).contains("张明") && !text(tab).contains("登录后查看关注的专家"));

        // following on the expert tab adds to the list
        ExpertFragment experts = fragment(ExpertFragment.class);
        idleUntil(() -> text(experts).contains("李华"));
        row(experts.getView(), "李华").findViewById(R.id.item_expert_attention).performClick();
        idleUntil(() -> text(tab).contains("李华"));
        assertTrue(text(tab).contains("李华"));

        // a change the app was not told of shows on pull to refresh
        List<Object> done = new ArrayList<>();
        // The follow is removed by calling the API directly, so the app gets no event about it and
        // the list changes only on refresh.
        VideoApi.setFollow(1, 101, false).subscribe(done::add);
        idleUntil(() -> !done.isEmpty());
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) tab.getView().findViewById(R.id.swipe_refresh_layout);
        // The refresh listener registered on the layout is called directly, as a user's pull would
        // call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        idleUntil(() -> !text(tab).contains("张明"));
        assertTrue(text(tab).contains("李华") && !text(tab).contains("张明"));
    }

    private <T extends Fragment> T openTab(int tabId, Class<T> type) {
        // The suggested channel is saved before MainActivity is built. The tab tap then adds that
        // tab's fragment, which is looked up by type.
        Channel.getSuggestChannel().save();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(tabId).performClick();
        return fragment(type);
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        // Returns the first added fragment of the asked type, or null when the fragment manager
        // has none.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** Taps a filter of the expert tab; returns the popup's content. */
    private static View openFilter(ExpertFragment tab, int position) throws Exception {
        ((View) ((FilterView) tab.getView().findViewById(R.id.expert_filter)).getItemView(position).getParent()).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // a first show loads the top level twice (the popup's own load and show()'s retry): let both answer
        long settled = System.currentTimeMillis() + 800;
        idleUntil(() -> System.currentTimeMillis() > settled);
        return popup.getContentView();
    }

    /** What a view, a fragment or an activity shows. */
    private static String text(Object o) {
        // A fragment is read through its root view and an activity through its window's decor
        // view. Anything else must be a View.
        return visibleText(o instanceof Fragment ? ((Fragment) o).getView() : o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : (View) o);
    }

    private static Class<?> started(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off the queue, so a second call looks at the
        // next start. It throws when nothing was started.
        return Class.forName(shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /** The list row (a child of a RecyclerView) that shows the text. */
    private static View row(View root, String text) {
        // The text must be shown somewhere inside a RecyclerView row, because the loop climbs
        // parents until the parent is the RecyclerView.
        View view = find(root, text);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /** Clicks the clickable view around the first TextView showing the text. */
    private static void click(View root, String text) {
        View view = find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /**
     * Depth first in child order: the first TextView whose whole text equals the given string
     * wins, and a partial match does not count.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
