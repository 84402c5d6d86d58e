/*
 * Receives a fetched image, or null when fetching or decoding fails.
 */
package com.lormevio.ui.WebView;

import android.graphics.Bitmap;

public interface VerifyCodeCallback
{
    void onVerifyCode(Bitmap bitmap);
}
