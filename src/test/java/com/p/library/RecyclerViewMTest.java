/*
 * Checks that RecyclerViewM asks its load listener for the next page at the end of the list, once
 * while that load is pending and never past the last page.
 */
package com.p.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;

import com.p.library.widget.recycler.BaseRecyclerAdapter;
import com.p.library.widget.recycler.BaseViewHolder;
import com.p.library.widget.recycler.RecyclerViewM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecyclerViewMTest {

    @Test
    public void scrollingToTheEndLoadsTheNextPageOnlyWhilePagesRemain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerViewM list = new RecyclerViewM(activity, null);
        list.setLayoutManager(new LinearLayoutManager(activity));
        BaseRecyclerAdapter<String> adapter = new BaseRecyclerAdapter<String>() {
            @Override
            protected int getLayoutId() {
                return android.R.layout.simple_list_item_1;
            }

            @Override
            protected void convert(BaseViewHolder holder, String item) {
            }
        };
        // Forty rows run past the screen, so the last position, 39, has to be scrolled to.
        adapter.setData(new ArrayList<>(Collections.nCopies(40, "row")));
        list.setAdapter(adapter);
        activity.setContentView(list);
        final List<Integer> loads = new ArrayList<>();
        list.setOnLoadListener(loads::add);

        // Two pages with page 1 shown; the expected load is for page 2.
        list.setPageInfo(2, 1);
        scrollToEnd(list);
        // This second scroll comes before new page info, so it must not load again.
        scrollToEnd(list);
        assertEquals("one load while it is pending", Collections.singletonList(2), loads);

        // New page info ends the pending load; page 2 of 2 leaves nothing to load.
        list.setPageInfo(2, 2);
        scrollToEnd(list);
        assertEquals("none past the last page", Collections.singletonList(2), loads);
    }

    private static void scrollToEnd(RecyclerViewM list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper has laid the list out at the end, onScrolled is called by hand with a
        // downward dy of 1 to run the end check.
        list.onScrolled(0, 1);
    }
}
