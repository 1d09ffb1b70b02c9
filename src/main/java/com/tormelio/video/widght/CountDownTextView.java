/*
 * Runs a countdown on a TextView: each tick shows the remaining seconds in gray and makes the view
 * unclickable, and the finish restores the text captured at construction, the accent color and
 * clickability. Callers start it with start(), inherited from CountDownTimer.
 */
package com.tormelio.video.widght;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.tormelio.video.R;

public class CountDownTextView extends CountDownTimer {

    private TextView textView;
    private String originalText;

    public CountDownTextView(long millisInFuture, long countDownInterval, TextView textView) {
        super(millisInFuture, countDownInterval);
        // The label is captured here, so text set on the view after construction is not what
        // onFinish restores.
        originalText = textView.getText().toString();
        this.textView = textView;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so 5999 ms left shows 5.
        textView.setText("剩余" + millisUntilFinished / 1000 + "秒");
        textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.text_gray));
        textView.setClickable(false);
    }

    @Override
    public void onFinish() {
        textView.setClickable(true);
        textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.colorAccent));
        textView.setText(originalText);
    }
}
