// Stand-in for the JieCao video player fork's fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard (no
// registry serves the fork): the base player plus the video's length in a corner.
package fm.jiecao.jcvideoplayer_lib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class JCVideoPlayerStandard extends e {
    private final TextView lengthView;

    public JCVideoPlayerStandard(Context context) {
        this(context, null);
    }

    public JCVideoPlayerStandard(Context context, AttributeSet attrs) {
        super(context, attrs);
        lengthView = new TextView(context);
        lengthView.setTextColor(Color.WHITE);
        lengthView.setBackgroundColor(0x80000000);
        addView(lengthView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    /** Shows the length ("mm:ss" or "h:mm:ss"); it is the only length given, so playing stops at its end. */
    public void setVideoLength(String length) {
        lengthView.setText(length);
        long seconds = 0;
        try {
            for (String part : length.split(":")) {
                seconds = seconds * 60 + Long.parseLong(part.trim());
            }
        } catch (NumberFormatException ex) {
            seconds = 0;
        }
        duration = seconds * 1000;
        T();
    }
}
