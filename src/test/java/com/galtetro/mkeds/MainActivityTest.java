/*
 * Tests how MainActivity wires its WebView. It covers the start page and settings, the script
 * bridge that stores login data, and the posted auto-login on the next start. It also covers
 * script alert and confirm dialogs, new-window requests, the back key and URL routing. start
 * builds a fresh activity each time, while values stored through SharedPreferenceManager carry
 * over between start calls in one test, which the login tests rely on.
 */
package com.galtetro.mkeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Loaded whenever no complete login is stored.
     */
    private static final String START_PAGE = "http://m.edu.example/edufront/mGate.jsp";

    private MainActivity activity;
    private WebView webView;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.wv_main);
    }

    /**
     * Calls the bridge method the way page script would, by reflection on the object registered as
     * "Android", after checking that "educareApp" is registered too. It reads the stored id before
     * idling the main looper, so the returned value shows whether storing waited for main-thread
     * work.
     */
    private String sendUserData(String json) throws Exception {
        assertNotNull(shadowOf(webView).getJavascriptInterface("educareApp"));
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        Method method = bridge.getClass().getMethod("sendUserDataAndroid", String.class);
        assertTrue(method.isAnnotationPresent(JavascriptInterface.class));
        method.setAccessible(true);
        method.invoke(bridge, json);
        String before = SharedPreferenceManager.getString(activity, SharedPreferenceManager.PREF_ID, null);
        shadowOf(Looper.getMainLooper()).idle();
        return before;
    }

    private String saved(String key) {
        return SharedPreferenceManager.getString(activity, key, null);
    }

    @Test
    public void startsAtStartPageWithScriptAndUserAgentSuffix() {
        start();
        assertEquals(START_PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(":KEDS"));
    }

    /** Keeps what the page posts, which the plain shadow drops. */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * Hold the arguments of the last postUrl call, and stay null if postUrl is never called.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    @Test
    @Config(shadows = ShadowPostingWebView.class)
    public void loginFromPageIsRememberedAndLogsInOnNextStart() throws Exception {
        start();
        // The password carries an '&' to check that the posted form body is encoded.
        String before = sendUserData("{\"pUserId\":\"kim\",\"pUserPw\":\"p&w1\","
                + "\"retUrl\":\"http://m.edu.example/edufront/main.jsp?menu=1\",\"stat\":\"2\"}");
        // null here means the bridge call itself stored nothing; storing happened only once queued
        // main-thread work ran.
        assertEquals("stored on the main thread", null, before);
        assertEquals("kim", saved(SharedPreferenceManager.PREF_ID));
        assertEquals("p&w1", saved(SharedPreferenceManager.PREF_PW));
        assertEquals("2", saved(SharedPreferenceManager.PREF_STAT));

        start();
        ShadowPostingWebView posted = Shadow.extract(webView);
        assertEquals("http://m.edu.example/edufront/main.jsp?menu=1", posted.postedUrl);
        // Only id and password are posted, form-encoded, so "p&w1" becomes "p%26w1"; they go to
        // the stored return URL.
        assertEquals("pUserId=kim&pUserPw=p%26w1", new String(posted.postedData));
        // The second start posts instead of loading, so the password never appears in a loaded
        // address.
        assertNull("password kept out of the address", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void loginDataLackingFieldIsStoredEmptyAndNextStartIsStartPage() throws Exception {
        start();
        // Without retUrl, id, password and return URL are all stored empty, and the next start
        // falls back to START_PAGE.
        sendUserData("{\"pUserId\":\"kim\",\"pUserPw\":\"pw1\",\"stat\":\"2\"}");
        assertEquals("", saved(SharedPreferenceManager.PREF_ID));
        assertEquals("", saved(SharedPreferenceManager.PREF_PW));
        assertEquals("", saved(SharedPreferenceManager.PREF_RETURN_URL));

        start();
        assertEquals(START_PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Idling after the click lets handlers posted by the dialog run before the test checks
     * results.
     */
    private AlertDialog answerLatestDialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void alertAndConfirmShowPageMessageAndAnswerScript() {
        start();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<JsResult> confirmed = new ArrayList<>();
        // confirmed collects results whose receiver fired. Only the alert and the accepted confirm
        // should land there, while the refused one is checked through its shadow's cancel flag.
        JsResult alerted = new JsResult(confirmed::add);
        chrome.onJsAlert(webView, START_PAGE, "saved", alerted);
        AlertDialog alert = answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("saved", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // An alert shows only the positive button.
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        JsResult accepted = new JsResult(confirmed::add);
        chrome.onJsConfirm(webView, START_PAGE, "delete?", accepted);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        JsResult refused = new JsResult(confirmed::add);
        chrome.onJsConfirm(webView, START_PAGE, "delete?", refused);
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(List.of(alerted, accepted), confirmed);
        assertTrue(shadowOf(refused).wasCancelled());
    }

    @Test
    public void newWindowOpensLinkInSystemOrChildWebViewAndCloseFinishes() {
        start();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        String link = "http://m.edu.example/notice.jsp";
        // A tapped anchor makes onCreateWindow open the link through an ACTION_VIEW intent and
        // return false, creating no window.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        assertFalse(chrome.onCreateWindow(webView, false, true, null));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());

        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        // Without an anchor, a child WebView is created, added inside the main WebView and handed
        // back through the transport in the message.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        assertSame(webView, transport.getWebView().getParent());

        // With activity checking on, starting an unresolvable intent throws
        // ActivityNotFoundException; onCreateWindow must still return false without crashing.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "unknown:1"));
        assertFalse("no app for the link", chrome.onCreateWindow(webView, false, true, null));

        // Closing the child window finishes the whole activity.
        chrome.onCloseWindow(transport.getWebView());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGoesBackInHistoryElseLeavesApp() {
        start();
        // Two history entries let the first back key go back one page.
        shadowOf(webView).pushEntryToHistory(START_PAGE);
        shadowOf(webView).pushEntryToHistory("http://m.edu.example/edufront/main.jsp");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Nothing earlier remains, so the second back key finishes the activity without another
        // goBack.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webPagesStayInWebViewOtherSchemesGoToSystem() {
        start();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Web addresses stay in the WebView and start nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://m.edu.example/edufront/main.jsp"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://m.edu.example/edufront/main.jsp"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0212345678"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;component=com.galtetro.mkeds/.MainActivity;end"));
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals("zxing://scan/", scan.getDataString());
        assertEquals("com.example.scanner", scan.getPackage());
        assertNull(scan.getComponent());
        assertTrue(scan.hasCategory(Intent.CATEGORY_BROWSABLE));

        // Even when no app resolves the scheme, the navigation is still consumed.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue("no app for the scheme", client.shouldOverrideUrlLoading(webView, "unknown:1"));
    }
}
