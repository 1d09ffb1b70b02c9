// Stand-in for the Umeng social SDK's com.umeng.socialize.Config (no registry serves it).
package com.umeng.socialize;

public class Config {
    /** Whether the SDK shows its own progress dialog; the stand-in shows none. */
    public static boolean dialogSwitch = true;
}
