/*
 * Stand-in for the device's WebView engine (a renderer, not rebuilt): Robolectric's own WebView
 * shadow, except that the settings report the user agent of a current Chromium engine, as a
 * device with an up-to-date Android System WebView does. Registered in robolectric.properties.
 */
package site.talravel.stubs;

import android.webkit.WebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ChromiumWebViewShadow extends ShadowWebView {
    public static final String CURRENT_USER_AGENT = "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/131.0.6778.39 Mobile Safari/537.36";
    /**
     * The user agent that the next WebViews report; a test may set an older engine's and puts
     * this back afterwards.
     */
    public static String userAgent = CURRENT_USER_AGENT;
    private boolean engineStarted;

    @Implementation @Override protected WebSettings getSettings() { WebSettings settings = super.getSettings(); if (!engineStarted) { engineStarted = true; settings.setUserAgentString(userAgent); } return settings; }
}
