/*
 * Stand-in for the request that the WebView engine (a renderer, not rebuilt) hands to the app's
 * WebViewClient and ServiceWorkerClient: the start command and the tests build one to do the
 * engine's part.
 */
package site.talravel.stubs;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

public final class EngineRequest implements WebResourceRequest {
    private final Uri url;
    private final String method;
    private final boolean mainFrame;
    private final boolean gesture;

    public EngineRequest(String url, String method, boolean mainFrame, boolean gesture) { this.url = Uri.parse(url); this.method = method; this.mainFrame = mainFrame; this.gesture = gesture; }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return mainFrame; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return gesture; }
    @Override public String getMethod() { return method; }
    @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
}
