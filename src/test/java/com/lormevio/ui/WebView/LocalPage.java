/*
 * Test fixture that plays both the app and the local web site. The field initializers build the
 * view and take its "jsobj" interface. setUp registers this object as both listeners and starts a
 * loopback server; url needs that server, so it must run after setUp. page sends a command as a
 * JSON array, runs the main looper so posted replies happen, and returns the view's last loaded
 * URL.
 */
package com.lormevio.ui.WebView;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

// 扮演应用与网页, 及本地网站
public class LocalPage implements OnInvokeWebViewCompletedListener, OnInvokeWebViewScriptNotifyListener, HttpHandler
{
    /**
     * Each listener callback appends one string here, and tests compare the whole sequence.
     */
    List<String> mHeard = new ArrayList<>();
    InvokeWebView mView = new InvokeWebView(RuntimeEnvironment.getApplication());
    /**
     * Tests call the same interface object that page scripts would call.
     */
    InvokeWebView.JsInterface mJsobj = (InvokeWebView.JsInterface) shadowOf(mView).getJavascriptInterface("jsobj");
    HttpServer mServer;

    @Before
    public void setUp() throws IOException
    {
        mView.setOnInvokeWebViewCompletedListener(this);
        mView.setOnInvokeWebViewScriptNotifyListener(this);
        // Port 0 lets the system choose a free port, which url reads back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        // Other paths get an echo. For example, POST /p with body x=1 answers "POST /p\nx=1".
        byte[] answer = exchange.getRequestURI().getPath().equals("/code.png")
                ? getClass().getResourceAsStream("/code.png").readAllBytes()
                : (exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
                        + new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
        // The length is known before writing, so the response has a fixed content length.
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    String url(String path)
    {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    String page(String... command)
    {
        mJsobj.jsCallback(new JSONArray(List.of(command)).toString());
        // The request runs on the test thread, but the reply is posted to the main looper. Idling
        // runs it before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        // If a command loads no script, such as getCode, this returns the URL loaded before it.
        return shadowOf(mView).getLastLoadedUrl();
    }

    @Override
    public void onInvokeWebViewCompleted(WebView view, String url, boolean isErrorOccured, WebResourceError errorInfo)
    {
        // The format is, for example, "a true no host" or "a false".
        mHeard.add(url + " " + isErrorOccured + (isErrorOccured ? " " + errorInfo.getDescription() : ""));
    }

    @Override
    public void onScriptNotify(String key, String value)
    {
        mHeard.add(key + "=" + value);
    }

    @Override
    public void onBitmapReceived(Bitmap bitmap)
    {
        // The bitmap is recorded as width x height, for example "4x2".
        mHeard.add(bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
