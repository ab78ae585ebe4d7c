/*
 * Runs three stacked WebViews (weiboView, composeView and jikeView) and lets their page scripts
 * drive one another through a bridge named "JK". After a page loads, the app injects bundled
 * jQuery plus a remote script. Those scripts call bridge methods on a background thread. The
 * methods store JSON in renderData, editData or jsVersions and post a numbered message, so the
 * main-thread handler passes the data into another view with evaluateJavascript. currentTab
 * records which view is on top and drives both bringToFront and the back key. File-chooser
 * requests from any view share one pending callback, which onActivityResult answers.
 */
package cn.solsania.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.solsania.R;
import cn.solsania.support.Preferences;
import cn.solsania.support.UserAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends AppCompatActivity {

    private WebView weiboView, jikeView, composeView;
    /**
     * One pending chooser callback is shared by all three views. It is cleared after every answer,
     * so a result that arrives with nothing pending is ignored.
     */
    private ValueCallback<Uri[]> fileCallback;
    private JsBridge jsBridge;
    /**
     * These are written by bridge calls on a background thread and read later by the handler,
     * which splices them unquoted into JavaScript. toJsonLiteral keeps them as valid JSON text.
     */
    public String renderData, editData;
    /**
     * 101 shows weiboView, 102 composeView and 103 jikeView; the activity starts on 101.
     */
    public int currentTab = 101;
    /**
     * The map is concurrent because setJsVersion writes from a bridge thread while page-load
     * callbacks read on the main thread. Each value becomes the v= query parameter of an injected
     * script URL.
     */
    public ConcurrentHashMap<String, Integer> jsVersions;

    {
        // Every key starts at 1, so script URLs carry a version before any page reports one.
        jsVersions = new ConcurrentHashMap<String, Integer>();
        jsVersions.put("weibo", 1);
        jsVersions.put("edit", 1);
        jsVersions.put("html", 1);
    }

    /**
     * The handler is created while the activity is constructed on the main thread, so messages run
     * on the main looper, where WebView calls must happen. Codes: 5 switches tab using arg1, 2
     * sends renderData to jikeView, 3 sends editData to composeView, and 4 sends editData to
     * jikeView.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 5:
                    bringToFront(msg.arg1);
                    break;
                case 2:
                    // 抓取的数据
                    Log.e("MActivitym_d_r", renderData);
                    // The JSON is inserted as the call argument; for example, renderData {"a":1}
                    // yields getFeed({"a":1}). The script's return value is ignored.
                    jikeView.evaluateJavascript("javascript:getFeed(" + renderData + ")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                    break;
                case 3:
                    // 更新编辑内容
                    Log.e("MActivitym_d_e", editData);
                    composeView.evaluateJavascript("javascript:WB.edit(" + editData + ")",
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                }
                            });
                    break;
                case 4:
                    // 通知发表
                    Log.e("MActivitym_d_p", editData);
                    // This is the same editData as code 3, but it goes to jikeView's E.edit
                    // instead of composeView.
                    jikeView.evaluateJavascript("javascript:E.edit(" + editData + ")",
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                }
                            });
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Needs App.instance, which App.onCreate sets before any activity is created.
        Preferences.init();

        weiboView = findViewById(R.id.weibo_wv);
        composeView = findViewById(R.id.weibo_compose_wv);
        jikeView = findViewById(R.id.jike_wv);

        // This is a static switch, so it applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(true);

        WebSettings settings = weiboView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Uses the custom agent from UserAgent; composeView keeps the default agent.
        settings.setUserAgentString(UserAgent.getUserAgent());
        settings.setDomStorageEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Each view gets its own bridge bound to that view, so trusted() checks the URL of the
        // view that made the call.
        jsBridge = new JsBridge(weiboView);
        weiboView.addJavascriptInterface(jsBridge, "JK");
        composeView.addJavascriptInterface(new JsBridge(composeView), "JK");
        jikeView.addJavascriptInterface(new JsBridge(jikeView), "JK");

        // 网页选择文件
        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Keeping the callback and returning true tells WebView the app will answer. The
                // answer comes back through onActivityResult under request code 10000.
                fileCallback = filePathCallback;
                startActivityForResult(fileChooserParams.createIntent(), 10000);
                return true;
            }
        };
        // Because the client is shared, choosers from all three views go through the single
        // fileCallback.
        weiboView.setWebChromeClient(chromeClient);
        composeView.setWebChromeClient(chromeClient);
        jikeView.setWebChromeClient(chromeClient);

        weiboView.requestFocusFromTouch();
        // Starts on the site's own page. Injection in onPageFinished fires only once navigation
        // reaches a URL containing m.weibo.cn.
        weiboView.loadUrl("http://m.notes.example/");
        weiboView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (url.contains("m.weibo.cn")) {
                    // The JK_STATUS guard limits injection to once per page. The hoisted var is
                    // undefined on the first run and 1 afterwards, so repeated onPageFinished
                    // calls on the same page do nothing. The remote script is appended as a tag,
                    // so it loads after the inlined jQuery.
                    String js = "if(JK_STATUS==null){ var JK_STATUS=1; ";
                    js += readAsset("jquery.min.js");
                    js += "newscript = document.createElement(\"script\");";
                    // t is fixed and v comes from jsVersions, so a version reported through
                    // setJsVersion changes the URL on the next page load.
                    js += "newscript.src=\"https://res.notes.example/app_h5/alpha.js?t=110&v=" + jsVersions.get("weibo") + "\";";
                    js += "document.body.appendChild(newscript); }";
                    view.evaluateJavascript("javascript:" + js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                }
                Log.e("MActivity wv url", url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning true cancels this load. The link is handed to another app, and goBack
                // steps weiboView back one history entry.
                if (uri.toString().contains("mclient.alipay.com")) {
                    openExternalIntent(uri.toString());
                    weiboView.goBack();
                    return true;
                }
                return false;
            }

            // Platforms older than API 24 call only this older overload; its logic matches the
            // request-based one.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("mclient.alipay.com")) {
                    openExternalIntent(url);
                    weiboView.goBack();
                    return true;
                }
                return false;
            }
        });

        // 小编编辑
        composeView.requestFocusFromTouch();
        WebSettings composeSettings = composeView.getSettings();
        composeSettings.setJavaScriptEnabled(true);
        composeSettings.setDomStorageEnabled(true);
        // Unlike weiboView, the compose client injects on every finished page regardless of URL,
        // using the edit script and its version.
        composeView.loadUrl("https://m.weibo.cn/compose");
        composeView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String js = "if(JK_STATUS==null){ var JK_STATUS=1; ";
                js += readAsset("jquery.min.js");
                js += "newscript = document.createElement(\"script\");";
                js += "newscript.src=\"https://res.notes.example/app_h5/weibo_edit.js?t=105&v=" + jsVersions.get("edit") + "\";";
                js += "document.body.appendChild(newscript); }";
                view.evaluateJavascript("javascript:" + js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
                super.onPageFinished(view, url);
            }
        });

        jikeView.requestFocusFromTouch();
        WebSettings jkSettings = jikeView.getSettings();
        jkSettings.setUserAgentString(UserAgent.getUserAgent());
        jkSettings.setJavaScriptEnabled(true);
        jkSettings.setDomStorageEnabled(true);
        // The html version is read once here, so a later setJsVersion does not reload this page.
        jikeView.loadUrl("http://m.notes.example/app_h5/weibo_plan.html?t=100&v=" + jsVersions.get("html"));
        // Setting any WebViewClient keeps link navigation inside jikeView instead of handing it to
        // a browser.
        jikeView.setWebViewClient(new WebViewClient() {
        });
    }

    /**
     * Lines are joined with no separator, so the result contains no line breaks. Any failure
     * returns "", and the injected script then holds only the guard and script-tag code.
     */
    public String readAsset(String name) {
        String ret = "";
        try {

            InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(name));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            while ((line = bufReader.readLine()) != null)
                ret += line;
            bufReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return ret;
    }

    /**
     * The tab is recorded before switching so the back key knows the current view. Values other
     * than 101 to 103 only change currentTab. Switching to 101 first calls WB.reset() in
     * composeView. bringToFront draws the chosen view above its siblings.
     */
    void bringToFront(int tab) {
        currentTab = tab;
        if (tab == 101) {
            composeView.evaluateJavascript("javascript:WB.reset();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });
            weiboView.bringToFront();
        } else if (tab == 102) {
            composeView.bringToFront();
        } else if (tab == 103) {
            jikeView.bringToFront();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes still answer a pending callback with null, which releases the page's
        // chooser.
        if (requestCode == 10000 && fileCallback != null) {
            // Null data, as on a cancelled chooser, is answered with null.
            if (data == null) {
                fileCallback.onReceiveValue(null);
                fileCallback = null;
                return;
            }
            Uri[] url;
            // With RESULT_OK, clip items form the multi-select list, but a non-null data string
            // replaces it with a single Uri. For example, 3 clip items and no data string give 3
            // Uris; a data string gives 1 Uri even when clip items exist.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String urlString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null && data != null) {
                    url = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        url[i] = item.getUri();
                    }
                } else {
                    url = null;
                }
                if (urlString != null)
                    url = new Uri[]{Uri.parse(urlString)};
            } else {
                // Any result other than RESULT_OK that still carries data is answered with null.
                url = null;
            }
            fileCallback.onReceiveValue(url);
            fileCallback = null;
        } else if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }

    /**
     * Parses intent: URIs as well as plain ones. Adding BROWSABLE and clearing component and
     * selector means only activities whose filters accept browsable intents can match. Parse
     * errors and a missing handler are caught and logged.
     */
    private void openExternalIntent(String uri) {
        try {
            Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one JSON value and writes it back out. Strings are re-quoted; objects, arrays, numbers
     * and booleans go through toString. For example, { "a" : 1 } becomes {"a":1}. Text after the
     * first value is never read. Malformed input throws JSONException, and callers then drop the
     * call.
     */
    private static String toJsonLiteral(String json) throws JSONException {
        Object value = new JSONTokener(json).nextValue();
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        return String.valueOf(value);
    }

    private class JsBridge {

        private final WebView view;

        JsBridge(WebView view) {
            this.view = view;
        }

        // 只接受本站和微博页面的调用, 网页地址须在主线程读取
        private boolean trusted() {
            // getUrl must run on the main thread, so the task is posted there and get() blocks the
            // bridge thread until it returns. Any exception, or any host other than the two
            // listed, yields false. The check uses the view's URL at the moment of the call.
            FutureTask<String> url = new FutureTask<>(view::getUrl);
            runOnUiThread(url);
            try {
                String host = Uri.parse(url.get()).getHost();
                return "m.notes.example".equals(host) || "m.weibo.cn".equals(host);
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface
        public void upgrade(String url) {
            if (!trusted()) return;
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        }

        // 更新编辑内容
        @JavascriptInterface
        public void edit(String json) {
            if (!trusted()) return;
            try {
                // The value is stored before code 3 is posted; the handler reads the field
                // whenever it runs.
                editData = toJsonLiteral(json);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            handler.sendEmptyMessage(3);
        }

        // 通知发表
        @JavascriptInterface
        public void publish(String json) {
            if (!trusted()) return;
            try {
                editData = toJsonLiteral(json);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // Code 4 delivers editData to jikeView rather than composeView.
            handler.sendEmptyMessage(4);
        }

        // 切换显示的页面
        @JavascriptInterface
        public void bringToFront(int tab) {
            if (!trusted()) return;
            // The tab travels in arg1. Code 5 makes the handler call the activity's bringToFront
            // on the main thread.
            Message message = new Message();
            message.what = 5;
            message.arg1 = tab;
            handler.sendMessage(message);
        }

        // 接收js版本号
        @JavascriptInterface
        public void setJsVersion(String json) {
            if (!trusted()) return;
            try {
                // All three keys are required. getInt throws on a missing or non-numeric key, but
                // keys already stored stay updated; for example, {"weibo":3} sets weibo to 3 and
                // then stops at edit.
                JSONObject obj = new JSONObject(json);
                jsVersions.put("weibo", obj.getInt("weibo"));
                jsVersions.put("edit", obj.getInt("edit"));
                jsVersions.put("html", obj.getInt("html"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 抓取文章毕
        @JavascriptInterface
        public void setRenderData(String json) {
            if (!trusted()) return;
            try {
                renderData = toJsonLiteral(json);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // Code 2 hands renderData to getFeed in jikeView.
            handler.sendEmptyMessage(2);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. On 101 it walks weiboView's history and then falls to the
        // default back. On 102 it returns to 101, on 103 it returns to 102, and on other tabs it
        // does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentTab == 101) {
                if (weiboView.canGoBack()) {
                    weiboView.goBack();
                } else {
                    this.onBackPressed();
                }
            } else if (currentTab == 102) {
                bringToFront(101);
            } else if (currentTab == 103) {
                bringToFront(102);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
