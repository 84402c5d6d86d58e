/*
 * Contract for serving page request commands: each method gets the command's parameters, a
 * ScriptInvoker to answer the page, and a callback.
 */
package com.lormevio.ui.WebView;

import android.webkit.ValueCallback;

public interface InvokeWebViewClient
{
    void postRequest(ScriptInvoker invoker, String[] parameters, ValueCallback<String> callback);

    void getRequest(ScriptInvoker invoker, String[] parameters, ValueCallback<String> callback);

    void getVerifyCode(ScriptInvoker invoker, String[] parameters, VerifyCodeCallback callback);
}
