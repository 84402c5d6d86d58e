/*
 * Walks through one session against the local site. It loads the home page, fires the load
 * callbacks, sends a notification, runs GET and POST commands, fetches an image, and prints what
 * the view loaded and what the listeners recorded.
 */
package com.lormevio.ui.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Example extends LocalPage
{
    @Test
    public void run()
    {
        String home = url("/index.html");
        mView.loadUrl(home);
        // The client's load callbacks are called directly, so the completed listener fires.
        mView.getWebViewClient().onPageStarted(mView, home, null);
        mView.getWebViewClient().onPageFinished(mView, home);
        mJsobj.jsCallbackJson("user", "ada");
        System.out.println("view ran: " + page("get", url("/hi?name=ada"), "show"));
        System.out.println("view ran: " + page("post", home, "name=ada", "show"));
        page("getCode", url("/code.png"));
        System.out.println("listener heard: " + mHeard);
    }
}
