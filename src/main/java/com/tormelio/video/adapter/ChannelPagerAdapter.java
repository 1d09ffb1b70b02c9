/*
 * Drives a ViewPager from two lists kept side by side: fragments give the pages, and channels at
 * the same index give the tab titles. updateData swaps both lists and notifies the pager.
 * getItemPosition then keeps any fragment still in the new list, at its new index, and reports the
 * rest as POSITION_NONE so they are removed.
 */
package com.tormelio.video.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.tormelio.video.entitys.Channel;

import java.util.List;

public class ChannelPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;
    private List<Channel> channels;

    public ChannelPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<Channel> channels) {
        super(fm);
        this.fragments = fragments;
        this.channels = channels;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    // 页面按 fragment 区分：保留的页面留在原处，数据更新后重建的页面才会显示
    @Override
    public long getItemId(int position) {
        return fragments.get(position).hashCode();
    }

    /**
     * indexOf compares with equals(). A fragment found at another index moves there, and one no
     * longer in the list returns POSITION_NONE.
     */
    @Override
    public int getItemPosition(Object object) {
        int index = fragments.indexOf(object);
        return index == -1 ? POSITION_NONE : index;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // channels must be at least as long as fragments, because getCount takes its size from the
        // fragment list.
        return channels.get(position).getChannelName();
    }

    /**
     * Both lists are stored by reference, so changing them later without calling this again leaves
     * the pager unaware.
     */
    public void updateData(List<Fragment> fragments, List<Channel> channels) {
        this.fragments = fragments;
        this.channels = channels;
        notifyDataSetChanged();
    }

    public List<Channel> getChannels() {
        return channels;
    }

    public List<Fragment> getFragments() {
        return fragments;
    }
}
