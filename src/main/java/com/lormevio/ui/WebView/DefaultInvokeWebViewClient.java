/*
 * Serves a page's HTTP requests and image fetches, and hands every outcome to the main thread.
 * Each public method first calls request on the calling thread. request opens the connection,
 * writes a body if one is given, and reads the whole response, or returns null on any IOException.
 * The text path goes through reply: it decodes the bytes as UTF-8, then gives them to the callback
 * or calls a named page function. The image path decodes the bytes into a Bitmap for a
 * VerifyCodeCallback.
 */
package com.lormevio.ui.WebView;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultInvokeWebViewClient implements InvokeWebViewClient
{
    // 请求在调用线程执行, 结果交给主线程
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void postRequest(ScriptInvoker invoker, String[] parameters, ValueCallback<String> callback)
    {
        // The parameters are URL, body and function name. For example, ["u","b","f"] posts "b" to
        // "u" and names "f" as the reply function.
        reply(invoker, parameters[2], callback, request(parameters[0], parameters[1]));
    }

    @Override
    public void getRequest(ScriptInvoker invoker, String[] parameters, ValueCallback<String> callback)
    {
        // The parameters are URL and function name. A null body keeps the connection at its
        // default GET method.
        reply(invoker, parameters[1], callback, request(parameters[0], null));
    }

    @Override
    public void getVerifyCode(ScriptInvoker invoker, String[] parameters, VerifyCodeCallback callback)
    {
        // Only the URL is read, and the result goes only to the callback.
        byte[] data = request(parameters[0], null);
        // decodeByteArray returns null for bytes that are not an image, so the callback also gets
        // null when the decode fails.
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onVerifyCode(bitmap);
            }
        });
    }

    private void reply(ScriptInvoker invoker, String fn, ValueCallback<String> callback, byte[] data)
    {
        // The text is decoded before posting, so the runnable captures only the string.
        String text = data == null ? null : new String(data, UTF_8);
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A non-null callback takes precedence, and fn is used only when there is no
                // callback.
                if (callback != null)
                    callback.onReceiveValue(text);
                else
                    invoker.invokeScript(fn + "(" + (text == null ? "null" : JSONObject.quote(text)) + ")");
            }
        });
    }

    private static byte[] request(String url, String body)
    {
        try
        {
            // A malformed URL throws MalformedURLException, which is an IOException, so it also
            // yields null.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (body != null)
            {
                // doOutput must be set before getOutputStream, and it switches the method to POST.
                connection.setDoOutput(true);
                connection.getOutputStream().write(body.getBytes(UTF_8));
            }
            // An HTTP error status makes getInputStream throw, so error responses also come back
            // as null.
            return connection.getInputStream().readAllBytes();
        }
        catch (IOException e)
        {
            // null is the single failure signal. Callers turn it into null text or a null bitmap.
            return null;
        }
    }
}
