/*
 * Runs a single WebView whose pages come from bundled assets, with every request going through a
 * local interception step. The asset index is read once in onCreate before the WebView exists,
 * because both the interception and the navigation filter look paths up in it. API paths reach the
 * network only as subresources, and APK paths reach it only as downloads; https pages elsewhere
 * are handed to outside apps. Camera and microphone requests and file picks each use a single
 * pending slot that is cleared before it is answered. A generation counter makes the UI thread
 * drop background file-check results once a newer chooser or onDestroy has superseded them.
 */
package site.talravel.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Everything runs on the UI thread except the file checks on fileChecks and the interception
 * callbacks, which read only the immutable files map.
 */
public final class MainActivity extends Activity {
    /**
     * Request code for the document picker; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int FILE_SELECTION = 101;
    /**
     * Request code for the runtime permission dialog; only results with this code complete a
     * pending media request.
     */
    private static final int MEDIA_PERMISSION = 100;
    /**
     * Per-file byte limit, counted in decimal: a file of 5,000,001 bytes is rejected and one of
     * exactly 5,000,000 passes.
     */
    private static final long MAX_MEDIA_BYTES = 5_000_000L;
    private static final String ORIGIN = "https://app-host.example";
    /**
     * Attached only to text/html responses in localOrApi, so scripts may load only from the
     * bundled asset folder and the runtime script, and workers, frames and plugins are refused.
     */
    private static final String DOCUMENT_CSP = "default-src 'none'; " +
        "script-src https://app-host.example/_native/assets/ https://app-host.example/_native/android-runtime.js; " +
        "style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; font-src 'self'; " +
        "media-src 'self' blob:; connect-src 'self'; object-src 'none'; base-uri 'none'; " +
        "frame-src 'none'; frame-ancestors 'none'; form-action 'self'; worker-src 'none'";

    /**
     * Holds a single thread, so picked-file checks run one at a time off the UI thread;
     * shutdownNow in onDestroy interrupts it, and the byte-counting loop checks for that
     * interrupt.
     */
    private final ExecutorService fileChecks = Executors.newSingleThreadExecutor();
    /**
     * Keys are logical paths starting with "/"; the field is replaced once by the unmodifiable map
     * from readFileIndex.
     */
    private Map<String, LocalFile> files = Collections.emptyMap();
    private FrameLayout content;
    /**
     * Null until onCreate creates it and again after onDestroy, so helpers that read it check for
     * null first.
     */
    private WebView webView;
    /**
     * Only one media request is pending at a time; requestMedia denies any other request while
     * this is set.
     */
    private PermissionRequest pendingPermission;
    /**
     * Set and cleared together with pendingPermission, and holds the deduplicated resources to
     * grant.
     */
    private String[] pendingResources;
    /**
     * Every path that abandons a pick answers this callback with null, so a chooser never stays
     * open.
     */
    private ValueCallback<android.net.Uri[]> pendingFiles;
    /**
     * Incremented by each new chooser and by onDestroy; a background check captures it and
     * delivers its result only if the value is unchanged.
     */
    private long fileRequestGeneration;
    /**
     * Non-null while a page element is shown fullscreen in place of the hidden WebView.
     */
    private View fullscreenView;
    private WebChromeClient.CustomViewCallback fullscreenCallback;

    /**
     * On API 30 and above the window draws edge to edge, and content is padded by the system bar,
     * cutout and keyboard insets so the WebView shrinks above the keyboard; the insets are
     * returned unconsumed. Older versions rely on fitsSystemWindows instead.
     */
    @Override public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); content = new FrameLayout(this); content.setBackgroundColor(Color.rgb(16,14,22)); setContentView(content); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { getWindow().setDecorFitsSystemWindows(false); content.setOnApplyWindowInsetsListener((view, insets) -> { Insets value = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime()); view.setPadding(value.left, value.top, value.right, value.bottom); return insets; }); } else { content.setFitsSystemWindows(true); }
        // If the index fails to load, the failure message is shown and no WebView is ever created,
        // so later callbacks find webView null.
        try { files = readFileIndex(); } catch (Exception failure) { showLocalFailure(); return; }
        // The user agent is read before any setting changes. For example, "Chrome/99.0" gives 99,
        // which is below 100 and brings up the update screen; a user agent with no version match
        // does the same.
        WebView.setWebContentsDebuggingEnabled(false); webView = new WebView(this); webView.setBackgroundColor(Color.rgb(16,14,22)); content.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); WebSettings settings = webView.getSettings();
        // The bundled pages need a Chromium engine of version 100 or newer.
        Matcher chrome = Pattern.compile("(?:Chrome|Chromium)/(\\d+)").matcher(settings.getUserAgentString()); if (!chrome.find() || Integer.parseInt(chrome.group(1)) < 100) { showWebViewUpdate(); return; }
        // File URL access is off and the HTTP cache is bypassed, and served files also carry
        // no-store. Service workers may not load from the network, and every request they make is
        // answered with 403.
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowFileAccessFromFileURLs(false); settings.setAllowUniversalAccessFromFileURLs(false); settings.setAllowContentAccess(true); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setSupportMultipleWindows(false); settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setMediaPlaybackRequiresUserGesture(false); settings.setCacheMode(WebSettings.LOAD_NO_CACHE); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) settings.setSafeBrowsingEnabled(true); CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false); ServiceWorkerController serviceWorkers = ServiceWorkerController.getInstance(); serviceWorkers.getServiceWorkerWebSettings().setBlockNetworkLoads(true); serviceWorkers.getServiceWorkerWebSettings().setAllowFileAccess(false); serviceWorkers.getServiceWorkerWebSettings().setAllowContentAccess(false); serviceWorkers.setServiceWorkerClient(new ServiceWorkerClient() { @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) { return refused(403); } });
        // All loads pass through localOrApi. A navigation stays in the WebView only when it passes
        // the origin check and has a path that is a local route or an indexed file. Anything else
        // is cancelled, and a user-tapped top-level link to external https is opened outside. SSL
        // errors always cancel, and a failed main-frame load replaces the page with the failure
        // message.
        webView.setWebViewClient(new WebViewClient() { @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return localOrApi(request); } @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { URI target = parse(request.getUrl().toString()); String path = target == null ? null : RequestPolicy.safePath(target); if (RequestPolicy.trustedOrigin(target) && path != null && (RequestPolicy.localRoute(path) || files.containsKey(path))) return false; if (request.isForMainFrame() && request.hasGesture() && RequestPolicy.externalHttps(target)) openExternal(request.getUrl()); return true; } @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); } @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (request.isForMainFrame()) showLocalFailure(); } });
        // A second fullscreen request while one is showing is refused at once through its own
        // hidden callback. A cancel clears the slot only when it matches the stored request, so a
        // newer request is not dropped.
        webView.setWebChromeClient(new WebChromeClient() { @Override public void onPermissionRequest(PermissionRequest request) { requestMedia(request); } @Override public void onPermissionRequestCanceled(PermissionRequest request) { if (pendingPermission == request) { pendingPermission = null; pendingResources = null; } } @Override public boolean onShowFileChooser(WebView view, ValueCallback<android.net.Uri[]> callback, FileChooserParams params) { return chooseFiles(callback, params); } @Override public void onShowCustomView(View view, CustomViewCallback callback) { if (fullscreenView != null) { callback.onCustomViewHidden(); return; } fullscreenView = view; fullscreenCallback = callback; webView.setVisibility(View.GONE); content.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); } @Override public void onHideCustomView() { closeFullscreen(); } });
        // A download is passed on only when its URL passes the origin check and apkDownload;
        // openExternal then also requires externalHttps, so the URL must pass all three.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) -> { URI source = parse(url); String path = source == null ? null : RequestPolicy.safePath(source); if (RequestPolicy.trustedOrigin(source) && RequestPolicy.apkDownload(path)) openExternal(android.net.Uri.parse(url)); });
        // This first load is intercepted as a main-frame request, so a local route is answered
        // with index.html.
        webView.loadUrl("https://app-host.example/"); }

    /**
     * Reads at most 4,194,304 bytes (4 × 1024 × 1024) of JSON shaped like
     * {"/app.js":{"asset":"www/app.js","mime":"text/javascript"}}. One entry with a key that does
     * not start with "/", or an asset outside www/ or containing ".." or a backslash, rejects the
     * whole index. The index must also list index.html and the runtime script.
     */
    private Map<String, LocalFile> readFileIndex() throws Exception { JSONObject json; try (InputStream input = getAssets().open("native-files.json")) { json = new JSONObject(new String(boundedRead(input, 4 * 1024 * 1024), StandardCharsets.UTF_8)); } Map<String, LocalFile> entries = new HashMap<>(); Iterator<String> keys = json.keys(); while (keys.hasNext()) { String logical = keys.next(); JSONObject value = json.getJSONObject(logical); String asset = value.getString("asset"); if (!logical.startsWith("/") || !asset.startsWith("www/") || asset.contains("..") || asset.indexOf('\\') >= 0) throw new IllegalStateException("Invalid bundled file index"); entries.put(logical, new LocalFile(asset, value.getString("mime"))); } if (!entries.containsKey("/_native/index.html") || !entries.containsKey("/_native/android-runtime.js")) throw new IllegalStateException("Installed application files missing"); return Collections.unmodifiableMap(entries); }

    /**
     * Returns null to let the WebView fetch from the network; any other result is a response built
     * here.
     */
    private WebResourceResponse localOrApi(WebResourceRequest request) {
        // A URL that does not parse or fails the origin check gets 403, and so does a path that
        // safePath rejects.
        URI target = parse(request.getUrl().toString()); if (!RequestPolicy.trustedOrigin(target)) return refused(403); String path = RequestPolicy.safePath(target); if (path == null) return refused(403);
        // API paths are checked before the method check, so they accept any method as
        // subresources, while a top-level navigation to one gets 403.
        if (RequestPolicy.apiPath(path)) return request.isForMainFrame() ? refused(403) : null;
        // Only GET and HEAD can read bundled files; a POST to an asset path gets 405.
        if (!request.getMethod().equals("GET") && !request.getMethod().equals("HEAD")) return refused(405);
        // APK paths go to the network so that the download listener can receive them.
        if (RequestPolicy.apkDownload(path)) return null;
        // A main-frame request for a local route gets the index.html shell, while subresources
        // need an exact index match. For example, a main-frame "/settings" that is a local route
        // returns index.html, but a script request for "/settings" gets 404 unless it is indexed.
        LocalFile local = request.isForMainFrame() && RequestPolicy.localRoute(path) ? files.get("/_native/index.html") : files.get(path);
        if (local == null) return refused(404);
        // HEAD returns an empty body with the same headers. The charset is UTF-8 for text,
        // JavaScript and JSON types and null otherwise, so "image/png" gets none. An asset that
        // fails to open is answered with 404.
        try { InputStream stream = request.getMethod().equals("HEAD") ? new ByteArrayInputStream(new byte[0]) : getAssets().open(local.asset); Map<String,String> headers = new LinkedHashMap<>(); headers.put("Cache-Control", "no-store"); headers.put("X-Content-Type-Options", "nosniff"); headers.put("Referrer-Policy", "strict-origin-when-cross-origin"); headers.put("Cross-Origin-Resource-Policy", "same-origin"); if (local.mime.equals("text/html")) headers.put("Content-Security-Policy", DOCUMENT_CSP); String charset = local.mime.startsWith("text/") || local.mime.contains("javascript") || local.mime.contains("json") ? "UTF-8" : null; return new WebResourceResponse(local.mime, charset, 200, "OK", headers, stream); } catch (Exception failure) { return refused(404); }
    }

    /**
     * Denied outright if another request is pending, if the page is not a local route, or if the
     * origin fails the check. Any resource other than audio or video capture denies the whole
     * request. When every needed permission is already held, the request is granted without a
     * dialog.
     */
    private void requestMedia(PermissionRequest request) { if (pendingPermission != null || !trustedDocument() || !RequestPolicy.trustedOrigin(parse(request.getOrigin().toString()))) { request.deny(); return; } ArrayList<String> required = new ArrayList<>(); Set<String> resources = new HashSet<>(); for (String resource : request.getResources()) { String permission; if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) permission = Manifest.permission.RECORD_AUDIO; else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) permission = Manifest.permission.CAMERA; else { request.deny(); return; } resources.add(resource); if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) required.add(permission); } if (resources.isEmpty()) { request.deny(); return; } pendingPermission = request; pendingResources = resources.toArray(new String[0]); if (required.isEmpty()) finishMediaRequest(); else requestPermissions(required.toArray(new String[0]), MEDIA_PERMISSION); }
    /**
     * Any result for this code finishes the request, including a refusal; finishMediaRequest
     * checks the actual permission state rather than the results array.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) { super.onRequestPermissionsResult(requestCode, permissions, results); if (requestCode == MEDIA_PERMISSION) finishMediaRequest(); }
    /**
     * The slot is cleared first, so a repeated callback finds nothing to answer. The activity,
     * page and origin are checked again, and one missing permission denies everything: for audio
     * plus video with the camera refused, the request is denied.
     */
    private void finishMediaRequest() { PermissionRequest request = pendingPermission; String[] resources = pendingResources; pendingPermission = null; pendingResources = null; if (request == null) return; boolean allowed = resources != null && !isFinishing() && !isDestroyed() && trustedDocument() && RequestPolicy.trustedOrigin(parse(request.getOrigin().toString())); if (resources != null) for (String resource : resources) { String permission = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ? Manifest.permission.RECORD_AUDIO : Manifest.permission.CAMERA; allowed &= checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED; } if (allowed) request.grant(resources); else request.deny(); }

    private boolean chooseFiles(ValueCallback<android.net.Uri[]> callback, WebChromeClient.FileChooserParams params) { fileRequestGeneration++; if (pendingFiles != null) pendingFiles.onReceiveValue(null); pendingFiles = null; if (!trustedDocument() || (params.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN && params.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)) { callback.onReceiveValue(null); return true; } Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("*/*"); ArrayList<String> allowed = new ArrayList<>(); for (String type : params.getAcceptTypes()) if (type != null && type.matches("(?:image|video)/[a-zA-Z0-9.+*-]+")) allowed.add(type); if (allowed.isEmpty()) { allowed.add("image/*"); allowed.add("video/*"); } intent.putExtra(Intent.EXTRA_MIME_TYPES, allowed.toArray(new String[0])); intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); pendingFiles = callback; try { startActivityForResult(intent, FILE_SELECTION); } catch (ActivityNotFoundException missing) { pendingFiles = null; callback.onReceiveValue(null); Toast.makeText(this, "Aucun sélecteur de fichiers disponible.", Toast.LENGTH_LONG).show(); } return true; }

    // Up to nine items are collected so that a selection of more than eight is rejected rather than truncated.
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); if (requestCode != FILE_SELECTION || pendingFiles == null) return; ValueCallback<android.net.Uri[]> callback = pendingFiles; pendingFiles = null; if (resultCode != RESULT_OK || data == null || !trustedDocument()) { callback.onReceiveValue(null); return; } ArrayList<android.net.Uri> picked = new ArrayList<>(); android.content.ClipData clip = data.getClipData(); if (clip != null) for (int index = 0; index < clip.getItemCount() && index < 9; index++) picked.add(clip.getItemAt(index).getUri()); else if (data.getData() != null) picked.add(data.getData()); long generation = fileRequestGeneration; fileChecks.execute(() -> { boolean ok = !picked.isEmpty() && picked.size() <= 8; for (android.net.Uri file : picked) ok &= safePickedMedia(file); boolean result = ok; runOnUiThread(() -> { if (isDestroyed()) return; if (generation != fileRequestGeneration || isFinishing() || !trustedDocument()) callback.onReceiveValue(null); else if (!result) { callback.onReceiveValue(null); Toast.makeText(this, "Choisissez une image ou vidéo de 5 Mo maximum.", Toast.LENGTH_LONG).show(); } else callback.onReceiveValue(picked.toArray(new android.net.Uri[0])); }); }); }

    // When the provider reports no length, the bytes are counted until the limit is passed.
    private boolean safePickedMedia(android.net.Uri file) { if (file == null || !"content".equals(file.getScheme()) || file.getAuthority() == null || file.getAuthority().equals(getPackageName()) || file.getAuthority().startsWith(getPackageName() + ".") || checkUriPermission(file, android.os.Process.myPid(), android.os.Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) return false; try { String mime = getContentResolver().getType(file); if (mime == null || !(mime.startsWith("image/") || mime.startsWith("video/"))) return false; try (Cursor cursor = getContentResolver().query(file, new String[]{ OpenableColumns.SIZE }, null, null, null)) { if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0) && cursor.getLong(0) > MAX_MEDIA_BYTES) return false; } try (AssetFileDescriptor descriptor = getContentResolver().openAssetFileDescriptor(file, "r")) { if (descriptor == null || descriptor.getLength() > MAX_MEDIA_BYTES) return false; if (descriptor.getLength() >= 0) return true; long total = 0; try (InputStream input = descriptor.createInputStream()) { byte[] buffer = new byte[65536]; while (true) { int read = input.read(buffer); if (read == -1) return true; total += read; if (total > MAX_MEDIA_BYTES || Thread.currentThread().isInterrupted()) return false; } } } } catch (Exception unavailable) { return false; } }
    /**
     * With no WebView a null URI goes to the checks; the current page must pass both the origin
     * check and the local-route check.
     */
    private boolean trustedDocument() { URI current = webView == null ? null : parse(webView.getUrl()); return RequestPolicy.trustedOrigin(current) && RequestPolicy.localRoute(RequestPolicy.safePath(current)); }
    /**
     * Opens only what passes externalHttps, marked BROWSABLE, and shows a message when no app can
     * handle it.
     */
    private void openExternal(android.net.Uri address) { URI target = parse(address.toString()); if (!RequestPolicy.externalHttps(target)) return; try { startActivity(new Intent(Intent.ACTION_VIEW, address).addCategory(Intent.CATEGORY_BROWSABLE)); } catch (ActivityNotFoundException missing) { Toast.makeText(this, "Aucune application ne peut ouvrir ce lien.", Toast.LENGTH_LONG).show(); } }
    /**
     * Removes the fullscreen view and restores the WebView before notifying the page, so the
     * page's handler runs with the WebView visible again.
     */
    private void closeFullscreen() { if (fullscreenView == null) return; content.removeView(fullscreenView); fullscreenView = null; if (webView != null) webView.setVisibility(View.VISIBLE); if (fullscreenCallback != null) fullscreenCallback.onCustomViewHidden(); fullscreenCallback = null; }
    /**
     * Back leaves fullscreen first, then goes back in the WebView history, and otherwise moves the
     * task to the back instead of finishing, so the page stays loaded.
     */
    @Override public void onBackPressed() { if (fullscreenView != null) closeFullscreen(); else if (webView != null && webView.canGoBack()) webView.goBack(); else moveTaskToBack(true); }
    /**
     * Cookies are written out on pause so that they outlast a process kill.
     */
    @Override protected void onPause() { CookieManager.getInstance().flush(); super.onPause(); }
    /**
     * The generation bump and the isDestroyed check stop a running file check from answering late.
     * Pending requests are answered before the WebView is detached and destroyed.
     */
    @Override protected void onDestroy() { fileRequestGeneration++; fileChecks.shutdownNow(); if (pendingPermission != null) pendingPermission.deny(); pendingPermission = null; pendingResources = null; if (pendingFiles != null) pendingFiles.onReceiveValue(null); pendingFiles = null; if (webView != null) { if (webView.getParent() instanceof ViewGroup) ((ViewGroup) webView.getParent()).removeView(webView); webView.destroy(); webView = null; } super.onDestroy(); }
    /**
     * Posted to the UI thread, so it can be called from any thread; it does nothing if content was
     * never created.
     */
    private void showLocalFailure() { runOnUiThread(() -> { if (isFinishing() || content == null) return; TextView message = new TextView(this); message.setText("Impossible de charger TalraVel. Réinstallez l’application depuis app-host.example."); message.setTextColor(Color.WHITE); message.setTextSize(18); message.setPadding(32, 64, 32, 32); content.removeAllViews(); content.addView(message, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); }); }
    /**
     * The update button goes through openExternal, so the same https check applies to it.
     */
    private void showWebViewUpdate() { LinearLayout message = new LinearLayout(this); message.setOrientation(LinearLayout.VERTICAL); message.setPadding(32,64,32,32); TextView text = new TextView(this); text.setText("Mettez à jour Android System WebView ou Chrome pour ouvrir TalraVel. L’application nécessite un moteur Chromium 100 ou plus récent."); text.setTextColor(Color.WHITE); text.setTextSize(18); Button update = new Button(this); update.setText("Mettre à jour WebView"); update.setOnClickListener(view -> openExternal(android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"))); message.addView(text); message.addView(update); content.removeAllViews(); content.addView(message, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); }
    /**
     * Returns null instead of throwing for a null or malformed value.
     */
    private static URI parse(String value) { if (value == null) return null; try { return new URI(value); } catch (Exception failure) { return null; } }
    /**
     * Any status other than 404 or 405 is labelled Forbidden, and the body is empty.
     */
    private static WebResourceResponse refused(int status) { return new WebResourceResponse("text/plain", "UTF-8", status, status == 404 ? "Not Found" : status == 405 ? "Method Not Allowed" : "Forbidden", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0])); }
    /**
     * A total of exactly the maximum is allowed; with a maximum of 10, reads of 8 then 3 reach 11
     * and throw.
     */
    private static byte[] boundedRead(InputStream input, int maximum) throws Exception { ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read; while ((read = input.read(buffer)) != -1) { if (output.size() + read > maximum) throw new IllegalStateException("Bundled index too large"); output.write(buffer, 0, read); } return output.toByteArray(); }
    /**
     * Holds the path inside the app assets and the MIME type that is sent back for it.
     */
    private static final class LocalFile { final String asset; final String mime; LocalFile(String asset, String mime) { this.asset = asset; this.mime = mime; } }
    /**
     * The URL and path rules that the interception, navigation, download and media checks share.
     * Every rule takes null without throwing and answers false or null for it.
     */
    private static final class RequestPolicy {
        private static final URI TRUSTED = URI.create(ORIGIN);
        /** Scheme, host and port exactly those of ORIGIN, with no user info. */
        static boolean trustedOrigin(URI target) { return target != null && TRUSTED.getScheme().equals(target.getScheme()) && TRUSTED.getHost().equals(target.getHost()) && target.getPort() == TRUSTED.getPort() && target.getRawUserInfo() == null; }
        /** The decoded path, "/" for an empty one; null when it has a "." or ".." segment, an empty segment, a backslash or a control character. */
        static String safePath(URI target) { String path = target == null ? null : target.getPath(); if (path == null) return null; if (path.isEmpty()) path = "/"; if (!path.startsWith("/")) return null; if (path.equals("/")) return path; for (String segment : path.substring(1).split("/", -1)) if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) return null; for (char character : path.toCharArray()) if (character == '\\' || character < 0x20 || character == 0x7f) return null; return path; }
        /** "/" or segments of lowercase letters, digits and "-", never an API path, so a file name with a dot is no route. */
        static boolean localRoute(String path) { return path != null && (path.equals("/") || path.matches("(?:/[a-z0-9-]+)+")) && !apiPath(path); }
        static boolean apiPath(String path) { return path != null && (path.equals("/api") || path.startsWith("/api/")); }
        static boolean apkDownload(String path) { return path != null && path.endsWith(".apk"); }
        /** An https URL with a host and no user info; the trusted origin passes too, for downloads. */
        static boolean externalHttps(URI target) { return target != null && "https".equals(target.getScheme()) && target.getHost() != null && target.getRawUserInfo() == null; }
    }
}
