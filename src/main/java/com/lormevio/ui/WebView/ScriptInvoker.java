/*
 * Runs a script string in the page, used to deliver request results.
 */
package com.lormevio.ui.WebView;

public interface ScriptInvoker
{
    void invokeScript(String script);
}
