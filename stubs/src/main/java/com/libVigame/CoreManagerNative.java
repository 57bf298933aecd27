// Stand-in for the Vigame SDK's native bridge: pages open in a VIEW intent; the native SDK's own
// ID-card check is not here, so it knows no age ("0").
package com.libVigame;

import android.content.Intent;
import android.net.Uri;

public class CoreManagerNative {
    public static void openUrl(String url) {
        VigameLoader.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openUserAgreementByWeb() {
        openUrl("https://www.example.com/user-agreement.html");
    }

    public static void openProtocolByWeb() {
        openUrl("https://www.example.com/privacy-policy.html");
    }

    public static String nativeCheckCardID() {
        return "0";
    }
}
