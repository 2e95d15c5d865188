/*
 * Decides, for each navigation inside the WebView, whether the page loads there or the address
 * goes to another app. http and https addresses return false, so the WebView loads them itself.
 * Every other scheme becomes an ACTION_VIEW intent started from the held activity, and the
 * navigation is consumed.
 */
package com.galtetro.mkeds;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;

public class WebViewClientExtend extends WebViewClient {

    private Activity mActivity;

    public WebViewClientExtend(Activity activity) {
        mActivity = activity;
    }

    // 웹 페이지(http, https)는 WebView에서 열고, 그 외 스킴(tel:, mailto:, intent: …)은 시스템에 넘김
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if ("intent".equalsIgnoreCase(scheme)) {
                // intent: addresses are rebuilt from their URI_INTENT_SCHEME form. They are then
                // marked browsable and stripped of component and selector, so a page can name a
                // package but never a specific screen to open.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            }
            mActivity.startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            // 해석할 수 없거나 열 수 있는 앱이 없는 주소는 무시
        }
        // true is returned even when nothing could be started, so the WebView never tries to load
        // a non-web scheme itself.
        return true;
    }
}
