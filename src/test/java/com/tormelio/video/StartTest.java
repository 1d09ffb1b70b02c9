/*
 * Checks the two ways the launcher can start under Robolectric. With no saved channel the main
 * activity finishes at once and the channel chooser takes over. With the suggested channel saved,
 * the main screen stays, with four pager pages and the home tab.
 */
package com.tormelio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.tormelio.video.activity.ChooseChannelActivity;
import com.tormelio.video.activity.MainActivity;
import com.tormelio.video.entitys.Channel;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void firstStartOpensTheChannelChooserAsTheRoot() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        ChooseChannelActivity chooser = next(launcher, ChooseChannelActivity.class);
        // The chooser fills its list later on the main looper, so the test waits for a known
        // channel name before it asserts.
        idleUntil(() -> visibleText(chooser.getWindow().getDecorView()).contains("心血管"));
        assertTrue(visibleText(chooser.getWindow().getDecorView()).contains("心血管"));
    }

    @Test
    public void startWithSavedChannelsShowsTheMainScreenWithFourTabs() throws Exception {
        // A saved channel is what makes the launcher keep the main screen here rather than finish
        // as in the first test.
        Channel.getSuggestChannel().save();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(4, ((ViewPager) main.findViewById(R.id.main_viewpager)).getAdapter().getCount());
        assertEquals("首页", ((TextView) main.findViewById(R.id.main_tab_home)).getText().toString());
    }
}
