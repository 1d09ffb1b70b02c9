/*
 * Static helpers that give callers one shared style for Glide image loads and for swipe-refresh
 * setup.
 */
package com.p.library.util;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * 图片加载（Glide）
 */
public class ImageLoader {

    /**
     * 加载网络图片到 ImageView
     */
    public static void load(ImageView imageView, String url) {
        // Glide ties the load to the view's context; centerCrop fills the view and cuts off
        // whatever overflows, and crossFade blends the image in.
        Glide.with(imageView.getContext()).load(url).centerCrop().crossFade().into(imageView);
    }

    /**
     * 设置下拉刷新的监听和颜色
     */
    public static void setRefreshListener(SwipeRefreshLayout refreshLayout, SwipeRefreshLayout.OnRefreshListener listener) {
        // Sets the two spinner colors the refresh indicator cycles through.
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_orange_light);
        refreshLayout.setOnRefreshListener(listener);
    }
}
