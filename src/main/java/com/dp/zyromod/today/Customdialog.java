/*
 * Shows a dialog whose only content is a WebView rendering a page bundled in the app's assets.
 */
package com.dp.zyromod.today;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

public class Customdialog {
    public static void zyromodtoday(Activity activity) {
        Dialog dialog = new Dialog(activity);

        WebView webView = new WebView(activity);
        // Scripts in the bundled page run only because JavaScript is switched on here.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/.../.../n/.../.../.../zyromod.php");

        dialog.setContentView(webView);
        dialog.show();
    }
}
