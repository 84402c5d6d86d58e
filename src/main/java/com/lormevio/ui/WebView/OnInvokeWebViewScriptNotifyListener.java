/*
 * Receives key/value notifications and decoded bitmaps that come from the page.
 */
package com.lormevio.ui.WebView;

import android.graphics.Bitmap;

public interface OnInvokeWebViewScriptNotifyListener
{
    void onScriptNotify(String key, String value);

    void onBitmapReceived(Bitmap bitmap);
}
