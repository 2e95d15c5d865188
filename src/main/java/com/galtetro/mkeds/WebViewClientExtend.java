package com.galtetro.mkeds;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        return true;
    }
}
