// Stand-in for the JieCao video player fork's live player view fm.jiecao.jcvideoplayer_lib.player.AliPlayer
// (no registry serves the fork): keeps its data source and whether it plays; decodes nothing.
package fm.jiecao.jcvideoplayer_lib.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import fm.jiecao.jcvideoplayer_lib.f;
import fm.jiecao.jcvideoplayer_lib.h;

public class AliPlayer extends FrameLayout {
    /** A flag the live screen clears before set-up; the stand-in only keeps it. */
    public boolean i_3 = true;
    /** Cover, shown while it does not play. */
    public ImageView d_3;
    /** Data source. */
    public h f_3;
    private final ImageView startButton;
    private boolean playing;

    public AliPlayer(Context context) {
        this(context, null);
    }

    public AliPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        d_3 = new ImageView(context);
        addView(d_3, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        startButton = new ImageView(context);
        startButton.setImageResource(android.R.drawable.ic_media_play);
        addView(startButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playing) {
                    a();
                } else {
                    e();
                }
            }
        });
    }

    /** Sets up the data source; title and type (10 list header, 11 live screen) are not shown. */
    public void a(h dataSource, String title, int type) {
        f_3 = dataSource;
    }

    /** Starts playing; any other player is released first. */
    public void e() {
        f.e();
        f.livePlayer = this;
        setPlaying(true);
    }

    /** Stops playing. */
    public void a() {
        if (f.livePlayer == this) {
            f.livePlayer = null;
        }
        setPlaying(false);
    }

    /** Whether it plays. */
    public boolean d() {
        return playing;
    }

    private void setPlaying(boolean on) {
        playing = on;
        d_3.setVisibility(on ? INVISIBLE : VISIBLE);
        startButton.setImageResource(on ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
