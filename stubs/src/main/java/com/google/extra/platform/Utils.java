// Stand-in for the SDK's platform utilities: the identifiers of the stand-in device and app.
package com.google.extra.platform;

public class Utils {
    public static String get_lsn() {
        return "lsn0001";
    }

    public static String get_appid() {
        return "app0001";
    }

    public static String get_prjid() {
        return "prj0001";
    }

    public static String get_imei() {
        return "860000000000001";
    }

    public static String macaddress() {
        return "02:00:00:00:00:01";
    }
}
