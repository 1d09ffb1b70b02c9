// Stand-in for the JieCao video player fork's base player view (shrunk name `e`; no registry serves
// the fork): keeps state, data source and a play position on the clock; decodes nothing.
package fm.jiecao.jcvideoplayer_lib;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class e extends FrameLayout {

    /** Told when a player that has played is released. */
    public interface c_2 {
        void a(long videoId, long timeNow, int complete);
    }

    /** Accelerometer listener: turning the phone on its side shows the playing player full screen. */
    public static class a_2 implements SensorEventListener {
        private boolean upright = true;

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            if (Math.abs(y) > 7) {
                upright = true;
            } else if (upright && Math.abs(x) > 7) {
                e player = f.d();
                if (player != null && player.h == 2 && player.i_3 != 2) {
                    upright = false;
                    player.fullScreen(true);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /** True while the video detail screen shows (it sets and clears it). */
    public static boolean a;
    private static c_2 stopPlayListener;

    /** State: 0 normal, 1 preparing, 2 playing, 5 paused, 6 played to the end. */
    public int h;
    /** Screen: 0 normal, 1 list row, 2 full screen. */
    public int i_3;
    /** Where the next start begins, in ms. */
    public int n;
    /** Title. */
    public String m;
    /** Data source. */
    public h O;
    /** Cover, shown while nothing plays. */
    public ImageView ab;
    /** Start button: starts, pauses or resumes. */
    public ImageView o;

    /** Length in ms, 0 when unknown. */
    long duration;
    private long position;
    private long startedAt;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable prepared = new Runnable() {
        @Override
        public void run() {
            startedAt = SystemClock.elapsedRealtime();
            h = 2;
            T();
        }
    };
    private final Runnable ended = new Runnable() {
        @Override
        public void run() {
            position = duration;
            setState(6);
        }
    };
    private ViewGroup parentBefore;
    private int indexBefore;
    private ViewGroup.LayoutParams paramsBefore;
    private int screenBefore;

    public e(Context context) {
        this(context, null);
    }

    public e(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        ab = new ImageView(context);
        addView(ab, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        o = new ImageView(context);
        o.setImageResource(android.R.drawable.ic_media_play);
        addView(o, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        o.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (h == 2) {
                    c();
                } else if (h == 5) {
                    b();
                } else if (h != 1) {
                    start();
                }
            }
        });
    }

    public static void setStopPlayListener(c_2 listener) {
        stopPlayListener = listener;
    }

    /** Back press: a full-screen player goes back to its place and consumes it. */
    public static boolean r() {
        e player = f.d();
        if (player != null && player.i_3 == 2) {
            player.fullScreen(false);
            return true;
        }
        return false;
    }

    /** Releases every player (f.e()). */
    public static void w() {
        f.e();
    }

    /** Sets up the data source, screen (0 normal, 1 list row) and title; another video releases this one first. */
    public void a(h dataSource, int screen, String title) {
        if (O != null && O.id != dataSource.id && v()) {
            f.e();
        }
        O = dataSource;
        i_3 = screen;
        m = title;
    }

    /** Resumes a paused player. */
    public void b() {
        if (h == 5) {
            startedAt = SystemClock.elapsedRealtime();
            h = 2;
            T();
        }
    }

    /** Pauses a preparing or playing player. */
    public void c() {
        if (h == 1 || h == 2) {
            position = getCurrentPositionWhenPlaying();
            handler.removeCallbacks(prepared);
            handler.removeCallbacks(ended);
            setState(5);
        }
    }

    /** Releases this player if it is the one that plays now. */
    public void m() {
        if (v()) {
            f.e();
        }
    }

    /** Takes over the playback of the player handed over (f.c()): its state and position move here. */
    public void n() {
        e from = f.c();
        if (from != null && from != this) {
            position = from.getCurrentPositionWhenPlaying();
            startedAt = SystemClock.elapsedRealtime();
            h = from.h;
            from.reset();
        }
    }

    /** Shows the state and runs the clock on from where it is. */
    public void T() {
        handler.removeCallbacks(prepared);
        handler.removeCallbacks(ended);
        if (h == 1) {
            handler.post(prepared);
        } else if (h == 2 && duration > 0) {
            handler.postDelayed(ended, Math.max(0, duration - getCurrentPositionWhenPlaying()));
        }
        setState(h);
    }

    /** Whether this is the player that plays now. */
    public boolean v() {
        return f.d() == this;
    }

    /** Play position in ms. */
    public int getCurrentPositionWhenPlaying() {
        long time = position;
        if (h == 2) {
            time += SystemClock.elapsedRealtime() - startedAt;
        }
        if (duration > 0 && time > duration) {
            time = duration;
        }
        return (int) time;
    }

    private void start() {
        f.e();
        f.c(this);
        position = Math.max(0, n);
        n = 0;
        h = 1;
        T();
    }

    /** Reports a player that has played and puts it back to normal (called by f.e()). */
    void release() {
        boolean played = h == 2 || h == 5 || h == 6;
        long time = getCurrentPositionWhenPlaying();
        int complete = h == 6 ? 1 : 0;
        reset();
        if (played && O != null && stopPlayListener != null) {
            stopPlayListener.a(O.id, time, complete);
        }
    }

    private void reset() {
        handler.removeCallbacks(prepared);
        handler.removeCallbacks(ended);
        if (i_3 == 2) {
            fullScreen(false);
        }
        position = 0;
        setState(0);
    }

    private void setState(int state) {
        h = state;
        ab.setVisibility(state == 0 || state == 1 || state == 6 ? VISIBLE : INVISIBLE);
        o.setImageResource(state == 2 ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    /** Full screen moves the view over the window's content; leaving puts it back in its place. */
    void fullScreen(boolean on) {
        if (on) {
            ViewGroup content = (ViewGroup) getRootView().findViewById(android.R.id.content);
            if (content == null || !(getParent() instanceof ViewGroup)) {
                return;
            }
            parentBefore = (ViewGroup) getParent();
            indexBefore = parentBefore.indexOfChild(this);
            paramsBefore = getLayoutParams();
            screenBefore = i_3;
            parentBefore.removeView(this);
            content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            i_3 = 2;
        } else if (parentBefore != null) {
            ((ViewGroup) getParent()).removeView(this);
            parentBefore.addView(this, indexBefore, paramsBefore);
            parentBefore = null;
            i_3 = screenBefore;
        }
    }
}
