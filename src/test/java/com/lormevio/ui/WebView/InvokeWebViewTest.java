/*
 * Robolectric tests built on the LocalPage fixture. Each test drives the view through its page
 * interface or its client callbacks. It then checks the last loaded URL, or the strings the app
 * listeners added to mHeard.
 */
package com.lormevio.ui.WebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InvokeWebViewTest extends LocalPage
{
    @Test
    public void everyConstructorSetsUpTheView()
    {
        // All three constructors are expected to give the same settings, register "jsobj", install
        // DefaultInvokeWebViewClient, and install a chrome client whose alert handler returns
        // true.
        for (InvokeWebView view : new InvokeWebView[] {mView, new InvokeWebView(mView.getContext(), null),
                new InvokeWebView(mView.getContext(), null, 0)})
        {
            WebSettings settings = view.getSettings();
            // The JsResult receiver records the alert's outcome. Removing "true" confirms the
            // alert was accepted and empties mHeard for the next view.
            assertTrue(settings.getJavaScriptEnabled() && settings.supportZoom() && settings.getDomStorageEnabled()
                    && settings.getCacheMode() == WebSettings.LOAD_NO_CACHE
                    && shadowOf(view).getJavascriptInterface("jsobj") instanceof InvokeWebView.JsInterface
                    && view.getInvokeWebViewClient() instanceof DefaultInvokeWebViewClient
                    && view.getWebChromeClient().onJsAlert(view, "u", "hi",
                            new JsResult(r -> mHeard.add("" + r.getResult()))) && mHeard.remove("true"));
        }
    }

    @Test
    public void invokeScriptLoadsJavascriptUrl()
    {
        mView.invokeScript("f(1)");
        // Scripts are expected to run by loading a javascript: URL.
        assertEquals("javascript:f(1)", shadowOf(mView).getLastLoadedUrl());
    }

    @Test
    public void pageLoadReportsErrorSinceStart()
    {
        // The description "no host" is expected to appear in the completion report.
        WebResourceError error = new WebResourceError()
        {
            @Override
            public int getErrorCode()
            {
                return -2;
            }

            @Override
            public CharSequence getDescription()
            {
                return "no host";
            }
        };
        WebViewClient client = mView.getWebViewClient();
        // Each pass starts a load, reports an error and finishes. The proxy request returns
        // Uri.EMPTY for getUrl and mainFrame for every other method, including isForMainFrame.
        for (boolean mainFrame : new boolean[] {true, false})
        {
            client.onPageStarted(mView, "a", null);
            client.onReceivedError(mView, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {WebResourceRequest.class},
                    (p, m, a) -> m.getName().equals("getUrl") ? Uri.EMPTY : mainFrame), error);
            client.onPageFinished(mView, "a");
        }
        // Only the main-frame error is reported. The second pass shows that the first pass's error
        // does not carry over.
        assertEquals(List.of("a true no host", "a false"), mHeard);
    }

    @Test
    public void pageNotifiesApp()
    {
        // Key and value are expected to reach onScriptNotify unchanged.
        mJsobj.jsCallbackJson("k", "v");
        assertEquals(List.of("k=v"), mHeard);
    }

    @Test
    public void pageGetCallsBackWithResponseOrNull()
    {
        // The local handler echoes method and URI, so the reply "GET /a?b=1\n" arrives JSON-quoted
        // with "/" escaped as "\/".
        assertEquals("javascript:fn(\"GET \\/a?b=1\\n\")", page("get", url("/a?b=1"), "fn"));
        // With the server stopped the request fails, so the function receives null.
        mServer.stop(0);
        assertEquals("javascript:fn(null)", page("get", url("/"), "fn"));
    }

    @Test
    public void pagePostSendsBody()
    {
        // A quote and a non-ASCII character check the UTF-8 encoding in both directions and the
        // quote escaping.
        assertEquals("javascript:fn(\"POST \\/p\\nx=\\\"é\\\"\")", page("post", url("/p"), "x=\"é\"", "fn"));
    }

    @Test
    public void getCodeDecodesBitmapOrNothing()
    {
        // code.png is expected to decode to a 4x2 bitmap. The fetch after the server stops adds
        // nothing to mHeard.
        page("getCode", url("/code.png"));
        mServer.stop(0);
        page("getCode", url("/"));
        assertEquals(List.of("4x2"), mHeard);
    }

    @Test
    public void appClientGetsCommandParameters()
    {
        // The proxy client records each method name with its parameters array. This shows the
        // command name is stripped off before the client sees the parameters.
        mView.setInvokeWebViewClient((InvokeWebViewClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {InvokeWebViewClient.class},
                (p, m, a) -> mHeard.add(m.getName() + Arrays.toString((String[]) a[1]))));
        page("post", "u", "b", "f");
        page("get", "u", "f");
        page("getCode", "u");
        mJsobj.jsCallback("[\"post\", ");
        page("put", "u");
        // The malformed JSON and the unknown command "put" are expected to reach no client method.
        assertEquals(List.of("postRequest[u, b, f]", "getRequest[u, f]", "getVerifyCode[u]"), mHeard);
    }
}
