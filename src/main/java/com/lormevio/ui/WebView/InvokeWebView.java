/*
 * Extends WebView so that Java can run scripts in the loaded page and page scripts can send
 * commands back to Java. Setup configures the settings and installs a WebViewClient that records
 * main-frame load errors between page start and page finish, then reports the outcome to the
 * completion listener. It also installs a chrome client that confirms alerts silently and exposes
 * a bridge object to page scripts. The bridge turns JSON-array commands into calls on the
 * InvokeWebViewClient, and verify-code bitmaps come back through the script-notify listener.
 */
package com.lormevio.ui.WebView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;

public class InvokeWebView extends WebView implements ScriptInvoker
{
    /**
     * Shared by the WebViewClient callbacks: it is set only by main-frame errors and cleared on
     * page start and after completion is reported, so each report covers one load.
     */
    private boolean mIsErrorOccured = false;
    /**
     * Not reset together with the flag, so it describes the current load only when mIsErrorOccured
     * is true.
     */
    private WebResourceError mErrorInfo;

    public InvokeWebView(Context context)
    {
        super(context);

        initInvokeWebView();
    }

    public InvokeWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initInvokeWebView();
    }

    public InvokeWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initInvokeWebView();
    }

    /**
     * All three constructors end here, so every instance gets the same settings, clients, bridge
     * and default invoke client.
     */
    private void initInvokeWebView()
    {
        WebSettings webSettings = getSettings();                           // 获取设置

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setSupportZoom(true);                                 // 设置是否支持zoom
        webSettings.setBuiltInZoomControls(true);                         // 设置是否支持内置缩放控件
        webSettings.setSupportMultipleWindows(true);                      // 是否支持多窗口
        webSettings.setDatabaseEnabled(true);									// 是否进行数据库存储
        webSettings.setDomStorageEnabled(true);									// 开启DomStorage缓存
        webSettings.setPluginState(WebSettings.PluginState.ON);                           // 加载插件(ON)

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);   // 设置布局的算法
        webSettings.setUseWideViewPort(true);                             // 是否充满窗口
        webSettings.setLoadsImagesAutomatically(true);                    // 设置加载图片可用


        webSettings.setDomStorageEnabled(true);

        webSettings.setLoadWithOverviewMode(true);
        // LOAD_NO_CACHE makes each load go to the network instead of using cached responses.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mIsErrorOccured = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The completion listener receives the flag and error collected since
                // onPageStarted, and the flag is cleared afterwards for the next load.
                if(onInvokeWebViewCompletedListener != null)
                    onInvokeWebViewCompletedListener.onInvokeWebViewCompleted(view, url, mIsErrorOccured, mErrorInfo);

                mIsErrorOccured = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failed sub-resources such as images are ignored, so only a failure of the page
                // itself marks the load as failed.
                if(!request.isForMainFrame())
                    return;
                mIsErrorOccured = true;
                mErrorInfo = error;
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // 拦截网页内部js弹出框
                result.confirm();
                return true;
            }
        });

        // Page scripts reach JsInterface as window.jsobj, and only its @JavascriptInterface
        // methods are callable.
        addJavascriptInterface(new JsInterface(), "jsobj");

        // Installed here so the dispatch in jsCallback has a client before any caller sets its
        // own.
        setInvokeWebViewClient(new DefaultInvokeWebViewClient());
    }

    @Override
    public void invokeScript(String script) {
        // Loading a javascript: URL runs the script in the current page instead of navigating, so
        // "f(1)" becomes "javascript:f(1)".
        String url = "javascript:" + script;
        loadUrl(url);
    }

    private InvokeWebViewClient mInvokeWebViewClient;

    public InvokeWebViewClient getInvokeWebViewClient()
    {
        return mInvokeWebViewClient;
    }

    public void setInvokeWebViewClient(InvokeWebViewClient invokeWebViewClient)
    {
        mInvokeWebViewClient = invokeWebViewClient;
    }

    /* JsInterface */

    final class JsInterface {

        /**
         * WebView calls bridge methods on its own background thread, not the UI thread, so
         * listeners are invoked on that thread.
         */
        @JavascriptInterface
        public void jsCallbackJson(final String key, final String value) {
            // js回调java JsBridge回调势分发

            if(onInvokeWebViewScriptNotifyListener != null)
                onInvokeWebViewScriptNotifyListener.onScriptNotify(key, value);
        }

        /**
         * Element 0 names the command and the remaining elements become parameters. For example,
         * ["post","a",1] gives cmd "post" and parameters {"a","1"}, while ["get"] leaves
         * parameters null. Unknown commands do nothing.
         */
        @JavascriptInterface
        public void jsCallback(final String arrCmd)
        {
            // json解析,获取jsonArray,取出其中的请求方式进行分发;
            // 同时,将其他的参数剥离出来,形成一个参数列表传递给解析器;
            try {
                final JSONArray jsonArray = new JSONArray(arrCmd);
                if (jsonArray != null && jsonArray.length() > 0)
                {
                    String cmd = jsonArray.get(0).toString();
                    String[] parameters = null;
                    if (jsonArray.length() > 1)
                    {
                        parameters = new String[jsonArray.length() - 1];
                        for (int i = 1; i < jsonArray.length(); i++) {
                            // toString turns numbers and nested values into text, so every
                            // parameter reaches the client as a String.
                            parameters[i - 1] = jsonArray.get(i).toString();
                        }
                    }

                    switch(cmd) {
                        case "post":
                            getInvokeWebViewClient().postRequest(InvokeWebView.this, parameters, null);
                            break;
                        case "get":
                            getInvokeWebViewClient().getRequest(InvokeWebView.this, parameters, null);
                            break;
                        case "getCode":
                            // Only getCode passes a callback, and only a non-null bitmap is
                            // forwarded to the notify listener.
                            getInvokeWebViewClient().getVerifyCode(InvokeWebView.this, parameters, new VerifyCodeCallback() {
                                @Override
                                public void onVerifyCode(Bitmap bitmap) {
                                    if(bitmap != null)
                                    {
                                        if(onInvokeWebViewScriptNotifyListener != null)
                                            onInvokeWebViewScriptNotifyListener.onBitmapReceived(bitmap);
                                    }
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    /* listener */

    private OnInvokeWebViewCompletedListener onInvokeWebViewCompletedListener;

    public void setOnInvokeWebViewCompletedListener(OnInvokeWebViewCompletedListener onInvokeWebViewCompletedListener)
    {
        this.onInvokeWebViewCompletedListener = onInvokeWebViewCompletedListener;
    }

    private OnInvokeWebViewScriptNotifyListener onInvokeWebViewScriptNotifyListener;

    /**
     * This listener receives both raw key/value notifications from jsCallbackJson and verify-code
     * bitmaps from jsCallback.
     */
    public void setOnInvokeWebViewScriptNotifyListener(OnInvokeWebViewScriptNotifyListener onInvokeWebViewScriptNotifyListener)
    {
        this.onInvokeWebViewScriptNotifyListener = onInvokeWebViewScriptNotifyListener;
    }
}
