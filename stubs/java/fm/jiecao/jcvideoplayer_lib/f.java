// Stand-in for the JieCao video player fork's player manager (shrunk name `f`; no registry serves
// the fork): the player that plays now, the one a list hands over to the next screen, releasing.
package fm.jiecao.jcvideoplayer_lib;

import fm.jiecao.jcvideoplayer_lib.player.AliPlayer;

public class f {
    private static e current;
    private static e handed;
    /** The live player that plays now (AliPlayer keeps it). */
    public static AliPlayer livePlayer;

    /** Hands player over to the screen opened next. */
    public static void b(e player) {
        handed = player;
    }

    /** The player handed over and not taken yet, or null. */
    public static e c() {
        return handed;
    }

    /** Makes player the one that plays now; a player handed over is taken once, by then. */
    public static void c(e player) {
        current = player;
        handed = null;
    }

    /** The player that plays now, or null. */
    public static e d() {
        return current;
    }

    /** Releases every player; one that has played is reported to the stop-play listener. */
    public static void e() {
        e player = current;
        current = null;
        handed = null;
        if (player != null) {
            player.release();
        }
        if (livePlayer != null) {
            livePlayer.a();
        }
    }
}
