/*
 * Base activity that adds a title bar with a start image, a title, and an end slot that holds
 * either text or an image. initTitleBar must run after setContentView has inflated a layout with
 * the four title views, because every other method uses the fields it sets. The start image calls
 * onBackPressed. The end text and end image share one listener that calls onEndClick, which
 * subclasses override.
 */
package com.tormelio.video.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormelio.video.R;

/**
 * 子类Activity通用:
 * 包含标题的Activity基类
 */
public abstract class BaseActivity extends AppBaseActivity {

    private ImageView startImg;
    private TextView titleView;
    private TextView endText;
    private ImageView endImg;

    /**
     * Precondition: the content view contains title_start_img, title_title, title_end_text and
     * title_end_img. Otherwise findViewById returns null and the setOnClickListener calls throw.
     */
    protected void initTitleBar() {
        startImg = (ImageView) findViewById(R.id.title_start_img);
        startImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // One listener instance serves both end views, so a click on either one reaches
        // onEndClick.
        View.OnClickListener endListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEndClick();
            }
        };
        titleView = (TextView) findViewById(R.id.title_title);
        endText = (TextView) findViewById(R.id.title_end_text);
        endText.setOnClickListener(endListener);
        endImg = (ImageView) findViewById(R.id.title_end_img);
        endImg.setOnClickListener(endListener);
    }

    /**
     * Both setTitle overloads write to the title bar's TextView instead of the window title.
     * Calling them before initTitleBar throws a NullPointerException.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    protected void showStartImg() {
        startImg.setVisibility(View.VISIBLE);
    }

    public void setEndImage(int res) {
        // The end setters keep the end slot exclusive: each makes one end view VISIBLE and the
        // other GONE.
        endText.setVisibility(View.GONE);
        endImg.setVisibility(View.VISIBLE);
        endImg.setImageResource(res);
    }

    public void setStartImage(int res) {
        startImg.setVisibility(View.VISIBLE);
        startImg.setImageResource(res);
    }

    public void setEndText(String endTitle) {
        endText.setVisibility(View.VISIBLE);
        endImg.setVisibility(View.GONE);
        endText.setText(endTitle);
    }

    public void setEndTextResource(int res) {
        endText.setVisibility(View.VISIBLE);
        endImg.setVisibility(View.GONE);
        endText.setText(res);
    }

    /**
     * The int is passed to setTextColor, which takes a color value rather than a resource id.
     */
    public void setEndTextColor(int res) {
        endText.setVisibility(View.VISIBLE);
        endImg.setVisibility(View.GONE);
        endText.setTextColor(res);
    }

    /**
     * Empty by default, so clicks on the end views do nothing unless a subclass overrides this.
     */
    protected void onEndClick() {
    }


}
