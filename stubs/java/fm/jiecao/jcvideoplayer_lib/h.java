// Stand-in for the JieCao video player fork's data source (shrunk name `h`; no registry serves the
// fork): a video's id and its ld, sd and hd URLs.
package fm.jiecao.jcvideoplayer_lib;

import java.io.Serializable;

public class h implements Serializable {
    /** Whether the network is Wi-Fi; the app refreshes it before binding players. */
    public static boolean a;

    final long id;
    private final String ld, sd, hd;

    public h(long id, String ld, String sd, String hd) {
        this.id = id;
        this.ld = ld;
        this.sd = sd;
        this.hd = hd;
    }
}
