/*
 * The start command (see the README): launches MainActivity under Robolectric, the Android host,
 * does the WebView engine's part for the first load and no more (the URL the WebView loaded goes
 * to the activity's WebViewClient as a main-frame GET), and prints what the screen holds and the
 * response the app gave.
 */
package site.talravel.stubs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import site.talravel.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== Screen");
        WebView webView = show(activity.findViewById(android.R.id.content));
        if (webView == null) return;
        String url = webView.getUrl();
        WebResourceResponse response = Shadows.shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new EngineRequest(url, "GET", true, false));
        System.out.println("== Response to the main-frame GET " + url);
        if (response == null) { System.out.println("(none: left to the network)"); return; }
        System.out.println(response.getStatusCode() + " " + response.getReasonPhrase());
        System.out.println("MIME: " + response.getMimeType() + ", charset: " + response.getEncoding());
        for (Map.Entry<String, String> header : response.getResponseHeaders().entrySet()) System.out.println(header.getKey() + ": " + header.getValue());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream input = response.getData()) { input.transferTo(body); }
        System.out.println();
        System.out.println(body.toString(StandardCharsets.UTF_8));
    }

    /** Prints the visible views below root and returns the WebView, if one is shown. */
    private static WebView show(View root) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof WebView) { System.out.println("WebView showing " + ((WebView) root).getUrl()); return (WebView) root; }
        if (root instanceof TextView) System.out.println((root instanceof android.widget.Button ? "[Button] " : "") + ((TextView) root).getText());
        WebView found = null;
        if (root instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) { WebView child = show(((ViewGroup) root).getChildAt(index)); if (child != null) found = child; }
        return found;
    }
}
