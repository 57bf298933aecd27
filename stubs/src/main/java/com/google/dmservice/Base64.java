// Stand-in for the SDK's Base64 codec: hands on to java.util.Base64.
package com.google.dmservice;

public class Base64 {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
