// Stand-in for the Vigame SDK's channel settings: a value comes from the system property
// "chnl.<key>" ("auth", "indulge"), "1" by default.
package com.libVigame;

public class MmChnlManager {
    public static String nativeGetValue(String key) {
        return System.getProperty("chnl." + key, "1");
    }
}
