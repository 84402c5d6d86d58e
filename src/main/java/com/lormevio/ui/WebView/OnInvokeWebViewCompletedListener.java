/*
 * Reports a finished page load with its URL, an error flag and the error details.
 */
package com.lormevio.ui.WebView;

import android.webkit.WebResourceError;
import android.webkit.WebView;

public interface OnInvokeWebViewCompletedListener
{
    void onInvokeWebViewCompleted(WebView view, String url, boolean isErrorOccured, WebResourceError errorInfo);
}
