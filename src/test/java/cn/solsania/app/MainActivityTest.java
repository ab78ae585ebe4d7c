/*
 * Robolectric tests for MainActivity that drive its three WebViews the way their pages and the
 * user would. Each test gets a freshly set up activity and looks up the views by id. Page calls go
 * through the JK bridge by reflection. Client callbacks are called directly, and key events and
 * activity results are fed to the activity. Checks read shadow state: loaded URLs, the last
 * evaluated script, started intents, goBack counts, and which view is the last child of the shared
 * parent. The `jk` helper must idle the main looper, or work posted by the bridge would not yet
 * show in that state.
 */
package cn.solsania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import cn.solsania.App;
import cn.solsania.R;
import cn.solsania.support.Preferences;

/**
 * The Robolectric runner supplies the Android framework and the shadows that every `shadowOf` call
 * here reads.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reassigned by `launch` before every test, so no view or shadow state carries over between
     * tests.
     */
    private MainActivity activity;
    private WebView weibo, compose, jike;

    @Before
    public void launch() {
        // `setup()` moves the activity through create, start and resume, so the views exist and
        // have started loading before any test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        weibo = activity.findViewById(R.id.weibo_wv);
        compose = activity.findViewById(R.id.weibo_compose_wv);
        jike = activity.findViewById(R.id.jike_wv);
    }

    /** Calls a method of the "JK" bridge as a page script does, then runs the posted messages. */
    private void jk(String name, Object arg) throws Exception {
        // Only the `weibo` view's bridge is used; the first test checks that all three views
        // expose one.
        Object bridge = shadowOf(weibo).getJavascriptInterface("JK");
        // Every public method with the given name and the bridge annotation is invoked. If the
        // name matches none of them, the call does nothing and no error is raised.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) {
                // Lets the reflective call go through even when the bridge's class is not public.
                m.setAccessible(true);
                m.invoke(bridge, arg);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastJs(WebView view) {
        // Returns null when nothing has been evaluated on the view; several tests use that to
        // assert that nothing was injected or forwarded.
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    /**
     * The front view is the parent's last child, the one drawn on top. This relies on all three
     * views sharing the `weibo` view's parent.
     */
    private WebView front() {
        ViewGroup parent = (ViewGroup) weibo.getParent();
        return (WebView) parent.getChildAt(parent.getChildCount() - 1);
    }

    @Test
    public void startsWithThreeBridgedViews() {
        assertSame(App.instance, activity.getApplication());
        assertTrue(Preferences.prefs != null);
        for (WebView view : new WebView[]{weibo, compose, jike}) {
            assertTrue(view.getSettings().getJavaScriptEnabled());
            assertTrue(shadowOf(view).getJavascriptInterface("JK") != null);
        }
        assertEquals("http://m.notes.example/", shadowOf(weibo).getLastLoadedUrl());
        assertEquals("https://m.weibo.cn/compose", shadowOf(compose).getLastLoadedUrl());
        assertEquals("http://m.notes.example/app_h5/weibo_plan.html?t=100&v=1", shadowOf(jike).getLastLoadedUrl());
        // Only the `weibo` and `jike` agents are checked for the suffix; the compose view's agent
        // is not asserted.
        assertTrue(weibo.getSettings().getUserAgentString().endsWith("|jkbj|1"));
        assertTrue(jike.getSettings().getUserAgentString().endsWith("|jkbj|1"));
        assertSame(weibo, front());
    }

    @Test
    public void injectsScriptsWithTheVersionsThePageSets() throws Exception {
        jk("setJsVersion", "{\"weibo\":7,\"edit\":8,\"html\":9}");
        // The malformed JSON comes after the valid one. Because the versions 7 and 8 still appear
        // below, a bad payload must be ignored and must not reset the earlier values.
        jk("setJsVersion", "{not json");

        WebViewClient weiboClient = shadowOf(weibo).getWebViewClient();
        // A finished load on the notes host injects nothing, so the last script stays null.
        weiboClient.onPageFinished(weibo, "http://m.notes.example/");
        assertNull(lastJs(weibo));
        weiboClient.onPageFinished(weibo, "https://m.weibo.cn/detail/1");
        // The injected script bundles the library inline, hence the length check, and it loads the
        // page script with the version taken from the "weibo" key.
        String js = lastJs(weibo);
        assertTrue(js.contains("jQuery v3.7.1") && js.length() > 80000);
        assertTrue(js.contains("app_h5/alpha.js?t=110&v=7\""));

        // The compose view gets the same bundle plus the edit script, whose version comes from the
        // "edit" key.
        shadowOf(compose).getWebViewClient().onPageFinished(compose, "https://m.weibo.cn/compose");
        js = lastJs(compose);
        assertTrue(js.contains("jQuery v3.7.1") && js.length() > 80000);
        assertTrue(js.contains("app_h5/weibo_edit.js?t=105&v=8\""));
    }

    @Test
    public void paymentLinksLeaveTheViewForTheBrowser() {
        ShadowActivity shadow = shadowOf(activity);
        WebViewClient client = shadowOf(weibo).getWebViewClient();
        String pay = "https://mclient.alipay.com/cashier/pay?id=1";

        // With history available, a payment link is both opened in the browser and undone in the
        // view by one goBack.
        shadowOf(weibo).setCanGoBack(true);
        assertTrue(client.shouldOverrideUrlLoading(weibo, pay));
        Intent started = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(pay, started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(1, shadowOf(weibo).getGoBackInvocations());

        // The request-based overload must take the same path, so the goBack count rises to 2.
        client.shouldOverrideUrlLoading(weibo, new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(pay); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return null; }
        });
        assertEquals(pay, shadow.getNextStartedActivity().getDataString());
        assertEquals(2, shadowOf(weibo).getGoBackInvocations());

        // An ordinary link returns false so the view loads it itself, starts no intent and does
        // not go back.
        assertFalse(client.shouldOverrideUrlLoading(weibo, "https://m.weibo.cn/detail/1"));
        assertNull(shadow.getNextStartedActivity());
        assertEquals(2, shadowOf(weibo).getGoBackInvocations());
    }

    @Test
    public void upgradeOpensTheUrlForTrustedPagesOnly() throws Exception {
        weibo.loadUrl("https://m.weibo.cn/detail/1");
        jk("upgrade", "https://notes.example/app.apk");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://notes.example/app.apk", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        // This host only begins with the accepted host name, so a plain prefix match would wrongly
        // pass it. Both `upgrade` and `edit` are ignored here.
        weibo.loadUrl("https://m.weibo.cn.other.example/");
        jk("upgrade", "https://other.example/app.apk");
        jk("edit", "{\"id\":2}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(lastJs(compose));
    }

    @Test
    public void pageDataReachesTheOtherViews() throws Exception {
        // Each bridge call is forwarded as a `javascript:` URL: `edit` goes to the compose view,
        // and `publish` and `setRenderData` go to the `jike` view.
        jk("edit", "{\"id\":1}");
        assertEquals("javascript:WB.edit({\"id\":1})", lastJs(compose));
        jk("publish", "\"text\"");
        assertEquals("javascript:E.edit(\"text\")", lastJs(jike));
        jk("setRenderData", "[1,2]");
        assertEquals("javascript:getFeed([1,2])", lastJs(jike));

        // Unparsable JSON and an empty string are dropped, so the last scripts stay those from the
        // valid calls.
        jk("edit", "{oops");
        jk("publish", "");
        jk("setRenderData", "[1,");
        assertEquals("javascript:WB.edit({\"id\":1})", lastJs(compose));
        assertEquals("javascript:getFeed([1,2])", lastJs(jike));
    }

    @Test
    public void tabsComeToFrontAndBackKeyWalksThemBack() throws Exception {
        // The test relies on tab value 102 showing the compose view and 103 showing `jike`.
        jk("bringToFront", 102);
        assertSame(compose, front());
        jk("bringToFront", 103);
        assertSame(jike, front());
        assertEquals(103, activity.currentTab);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back walks the tabs in reverse order, one per press. Returning to 101 also resets the
        // compose view.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertSame(compose, front());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertSame(weibo, front());
        assertEquals(101, activity.currentTab);
        assertEquals("javascript:WB.reset();", lastJs(compose));

        // On the first tab, back follows the view's history while it can go back, and finishes the
        // activity only once it cannot. Other keys never finish it.
        shadowOf(weibo).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(weibo).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(weibo).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileInputGetsThePickedFile() {
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return chooser; }
        };
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> got[0] = value;
        Uri picked = Uri.parse("content://media/external/images/1");

        // a pick that returns after the activity was made anew
        activity.onActivityResult(10000, Activity.RESULT_OK, new Intent().setData(picked));

        WebChromeClient client = shadowOf(jike).getWebChromeClient();
        assertSame(client, shadowOf(weibo).getWebChromeClient());
        assertSame(client, shadowOf(compose).getWebChromeClient());
        // Returning true claims the request; the activity then starts the chooser with request
        // code 10000 and hands the picked URI to the callback.
        assertTrue(client.onShowFileChooser(jike, callback, params));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10000, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, got[0].length);
        assertEquals(picked, got[0][0]);

        client.onShowFileChooser(jike, callback, params);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // A cancelled pick delivers null, which replaces the earlier value held in the array.
        assertNull(got[0]);
    }
}
