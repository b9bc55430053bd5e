/*
 * Exercises MainActivity under Robolectric by calling the WebView clients, download listener,
 * chrome client and result callbacks that the activity registers, then checks the responses,
 * started intents, toasts and views it produces. Each test calls start(), which registers the
 * PickedFiles provider, builds the activity through setup() and caches its content frame and
 * WebView, or null when a failure text or update screen took its place. InstalledIndex.index
 * replaces the asset index the activity reads while it starts, and ChromiumWebViewShadow.userAgent
 * sets the engine it sees; installAgain resets both after each test. Background file checks are
 * awaited by polling and idling the main looper.
 */
package site.talravel.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.RoboCookieManager;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import site.talravel.stubs.ChromiumWebViewShadow;
import site.talravel.stubs.EngineRequest;
import site.talravel.stubs.ServiceWorkerControllerShadow;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives MainActivity as the WebView engine and Android do: through the clients, listeners and
 * callbacks that the activity itself sets. The tests play only the outside parts: the page's
 * requests, the installed index, the permission dialog, the document picker and its provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstalledIndex.class)
public class MainActivityTest {
    /**
     * Origin expected as the first loaded URL; most request URLs in the tests are built by
     * appending a path to it.
     */
    private static final String PAGE = "https://app-host.example/";
    /**
     * Exact text expected in the TextView that replaces the WebView when the install is rejected
     * or the main frame fails to load, compared character for character, including the typographic
     * apostrophe.
     */
    private static final String FAILURE = "Impossible de charger TalraVel. Réinstallez l’application depuis app-host.example.";
    /**
     * Index entry mapping the page path to a bundled asset and MIME type; the last broken case in
     * everyIndexFaultRejectsTheInstall shows that an index without it is rejected.
     */
    private static final String INDEX = "\"/_native/index.html\":{\"asset\":\"www/index.html\",\"mime\":\"text/html\"}";
    /**
     * Entry for the runtime script; brokenInstallShowsFailureAndSoDoesAFailedPageLoad shows that
     * an index with only INDEX is rejected, so a valid install needs both entries.
     */
    private static final String RUNTIME = "\"/_native/android-runtime.js\":{\"asset\":\"www/android-runtime.js\",\"mime\":\"text/javascript\"}";
    /**
     * Short names for the resources the page asks for; the tests expect them to map to the CAMERA
     * and RECORD_AUDIO permissions.
     */
    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    /**
     * Chooser modes; MANY is expected to set EXTRA_ALLOW_MULTIPLE on the picker intent.
     */
    private static final int ONE = WebChromeClient.FileChooserParams.MODE_OPEN;
    private static final int MANY = WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;

    /**
     * Kept so a test can drive later lifecycle steps such as pause, stop and destroy on the same
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The activity's own root frame, the first child of android.R.id.content; its child 0 is the
     * WebView, the failure TextView or the update LinearLayout, and a fullscreen view becomes
     * child 1.
     */
    private FrameLayout content;
    /**
     * Null whenever start() found something other than a WebView at child 0, which the tests use
     * to detect a rejected install or a refused engine.
     */
    private WebView webView;

    /**
     * Both fields are static and outlive the activity, so without this reset a broken index or an
     * old user agent set by one test would change the outcome of every later test in the same JVM.
     */
    @After public void installAgain() { InstalledIndex.index = null; ChromiumWebViewShadow.userAgent = ChromiumWebViewShadow.CURRENT_USER_AGENT; }

    @Test public void startServesIndexPageAndRuntimeScript() throws Exception {
        start();
        assertEquals(PAGE, webView.getUrl());
        // The main-frame GET of the root path expects the bundled index page with strict headers;
        // the policy is checked only by its prefix, so its script sources can change without
        // breaking the test.
        WebResourceResponse page = load(PAGE, "GET", true);
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none'; script-src "));
        assertEquals(bundled("www/index.html"), body(page));
        // The same script fetched as a subresource carries no Content-Security-Policy header, so
        // the policy is expected on documents only.
        WebResourceResponse script = load(PAGE + "_native/android-runtime.js", "GET", false);
        assertEquals(200, script.getStatusCode());
        assertEquals("text/javascript", script.getMimeType());
        assertNull(script.getResponseHeaders().get("Content-Security-Policy"));
        assertEquals(bundled("www/android-runtime.js"), body(script));
    }

    @Test public void brokenInstallShowsFailureAndSoDoesAFailedPageLoad() {
        // An index holding the page entry but no runtime entry is rejected before any WebView is
        // created.
        startWithIndex("{" + INDEX + "}");
        assertNull(webView);
        assertEquals(FAILURE, shownText());
        // Cleared so the second start() reads the bundled index and gets a working WebView.
        InstalledIndex.index = null;
        start();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A failed subresource load keeps the WebView at child 0; only the failed main-frame load
        // in the next call swaps in the failure text.
        client.onReceivedError(webView, new EngineRequest(PAGE + "_native/android-runtime.js", "GET", false, false), null);
        assertSame(webView, content.getChildAt(0));
        client.onReceivedError(webView, new EngineRequest(PAGE, "GET", true, false), null);
        assertEquals(FAILURE, shownText());
    }

    @Test public void everyIndexFaultRejectsTheInstall() {
        // Each entry fails in its own way: the index file is missing, it cannot be read, it is one
        // byte over the size accepted at the end, a key lacks its leading slash, an asset lies
        // outside www/, an asset path holds a .. segment, one holds a backslash (the Java escape
        // yields two backslashes in the JSON, which decode to one), or the page entry is missing.
        List<Callable<InputStream>> broken = List.of(
            () -> { throw new FileNotFoundException("native-files.json"); },
            () -> new InputStream() { @Override public int read() throws IOException { throw new IOException("unreadable"); } },
            index(padded(4_194_305)),
            index("{" + INDEX + "," + RUNTIME + ",\"app.js\":{\"asset\":\"www/app.js\",\"mime\":\"text/javascript\"}}"),
            index("{" + INDEX + "," + RUNTIME + ",\"/app.js\":{\"asset\":\"assets/app.js\",\"mime\":\"text/javascript\"}}"),
            index("{" + INDEX + "," + RUNTIME + ",\"/app.js\":{\"asset\":\"www/../app.js\",\"mime\":\"text/javascript\"}}"),
            index("{" + INDEX + "," + RUNTIME + ",\"/app.js\":{\"asset\":\"www\\\\app.js\",\"mime\":\"text/javascript\"}}"),
            index("{" + RUNTIME + "}"));
        // Each start() builds a new activity that reads whatever InstalledIndex.index currently
        // holds; every case expects no WebView and the failure text.
        for (Callable<InputStream> install : broken) {
            InstalledIndex.index = install;
            start();
            assertNull(webView);
            assertEquals(FAILURE, shownText());
        }
        // Exactly 4_194_304 bytes is accepted while 4_194_305 was refused, so that size is the
        // inclusive upper bound; padded counts characters, which equal bytes here since the JSON
        // is ASCII.
        InstalledIndex.index = index(padded(4_194_304));
        start();
        assertNotNull(webView);
    }

    @Test public void oldWebViewShowsUpdateScreenWhoseButtonOpensTheStore() {
        // A version 99 engine is refused, while engineVersionRule shows that version 100 is
        // accepted.
        ChromiumWebViewShadow.userAgent = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/99.0.4844.88 Mobile Safari/537.36";
        start();
        assertNull(webView);
        // The update screen is a LinearLayout whose second child is the button.
        Button update = (Button) ((LinearLayout) content.getChildAt(0)).getChildAt(1);
        update.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.webview", store.getDataString());
        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // so the second click takes the path where no app can open the link and a toast is shown.
        device().checkActivities(true);
        update.performClick();
        assertEquals("Aucune application ne peut ouvrir ce lien.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void engineVersionRule() {
        // The expected outcome is derived from whether the agent contains "Safari": only the third
        // agent, which has no Chrome or Chromium version, contains it, so only that one expects no
        // WebView. The agent is the assertion message.
        for (String engine : new String[] { "Mozilla/5.0 Chrome/100.0.4896.58 Mobile", "Mozilla/5.0 Chromium/124.0.6367.60", "Mozilla/5.0 AppleWebkit/534.30 Version/4.0 Mobile Safari/534.30" }) {
            ChromiumWebViewShadow.userAgent = engine;
            start();
            assertEquals(engine, !engine.contains("Safari"), webView != null);
        }
    }

    @Test public void bundledFilesAreServedAndTheRestGated() throws Exception {
        start();
        // Indexed paths are served even as subresource requests, not only as the main frame.
        assertEquals(200, load(PAGE + "_native/index.html", "GET", false).getStatusCode());
        // Null lets the request go on to the network: here a POST to the API and a main-frame
        // download path.
        assertNull(load(PAGE + "api/trips", "POST", false));
        assertNull(load(PAGE + "downloads/talravel.apk", "GET", true));
        // The same indexed path on another origin gets 403 instead of being passed through.
        assertEquals(403, load("https://other.example/_native/index.html", "GET", false).getStatusCode());
        // The service worker client the activity installs answers 403 even for a path that the
        // page client serves.
        WebResourceResponse worker = ((ServiceWorkerControllerShadow.Controller) ServiceWorkerController.getInstance()).getServiceWorkerClient().shouldInterceptRequest(new EngineRequest(PAGE + "_native/android-runtime.js", "GET", false, false));
        assertEquals(403, worker.getStatusCode());
        boolean[] cancelled = { false };
        // proceed() fails the test, so on a TLS error the activity is expected to call cancel()
        // and nothing else.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } @Override public void proceed() { throw new AssertionError("proceeded"); } }, null);
        assertTrue(cancelled[0]);
    }

    @Test public void foreignOriginsAndUnsafePathsAreRefused() {
        start();
        // Each URL differs from the page origin or carries a path the activity must not map: plain
        // http, an explicit default port, user info, a dot segment, a single-dot segment, an empty
        // segment, an encoded backslash or NUL, and a raw space.
        for (String url : new String[] { "http://app-host.example/", "https://app-host.example:443/", "https://user@app-host.example/", "https://app-host.example/a/../settings",
                "https://app-host.example/./settings", "https://app-host.example//settings", "https://app-host.example/a%5Cb", "https://app-host.example/a%00b", "https://app-host.example/a b" })
            assertEquals(url, 403, load(url, "GET", false).getStatusCode());
    }

    @Test public void methodsAndFramesDecideTheAnswer() throws Exception {
        start();
        // An API path is refused as a main-frame navigation but passed through (null) as a
        // subresource with another method, while "apiary" is served as a page, so the API prefix
        // is matched as a whole segment.
        assertEquals(403, load(PAGE + "api/trips", "GET", true).getStatusCode());
        assertNull(load(PAGE + "api", "DELETE", false));
        assertEquals(200, load(PAGE + "apiary", "GET", true).getStatusCode());
        // A known file requested with POST gets 405, not 403 or 404.
        assertEquals(405, load(PAGE + "_native/android-runtime.js", "POST", false).getStatusCode());
        // An unknown main-frame path is answered with the index page, while the same path as a
        // subresource is 404, and favicon.ico is 404 even as a main frame.
        WebResourceResponse route = load(PAGE + "trips/paris-2", "GET", true);
        assertEquals("text/html", route.getMimeType());
        assertEquals(bundled("www/index.html"), body(route));
        assertEquals(404, load(PAGE + "trips/paris-2", "GET", false).getStatusCode());
        assertEquals(404, load(PAGE + "favicon.ico", "GET", true).getStatusCode());
        // HEAD gets the status and headers of GET but an empty body.
        WebResourceResponse head = load(PAGE + "_native/android-runtime.js", "HEAD", false);
        assertEquals(200, head.getStatusCode());
        assertEquals("nosniff", head.getResponseHeaders().get("X-Content-Type-Options"));
        assertEquals("", body(head));
    }

    @Test public void indexedFilesKeepTheirTypeAndAMissingAssetIsNotFound() throws Exception {
        // logo.png points at the runtime script's asset but declares image/png, and gone.json
        // points at an asset that is not bundled.
        startWithIndex("{" + INDEX + "," + RUNTIME + ",\"/_native/logo.png\":{\"asset\":\"www/android-runtime.js\",\"mime\":\"image/png\"},\"/_native/gone.json\":{\"asset\":\"www/gone.json\",\"mime\":\"application/json\"}}");
        WebResourceResponse logo = load(PAGE + "_native/logo.png", "GET", false);
        assertEquals("image/png", logo.getMimeType());
        // The declared type is passed through as given, and no encoding is set for this image
        // type.
        assertNull(logo.getEncoding());
        assertEquals(bundled("www/android-runtime.js"), body(logo));
        // An entry whose asset is missing becomes a 404 at request time rather than a rejected
        // install.
        assertEquals(404, load(PAGE + "_native/gone.json", "GET", false).getStatusCode());
    }

    @Test public void navigationKeepsLocalPagesAndOpensTappedExternalLinks() {
        start();
        // Returning false lets the WebView load the URL itself; true means the activity cancelled
        // the load or handled it elsewhere.
        assertFalse(navigate(PAGE + "settings", true, true));
        assertFalse(navigate(PAGE + "_native/android-runtime.js", true, false));
        // A tapped https link to another host is kept out of the WebView and handed to an outside
        // app as a browsable VIEW intent.
        assertTrue(navigate("https://guide.example/paris", true, true));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertTrue(outside.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://guide.example/paris", outside.getDataString());
    }

    @Test public void navigationCancelsTheRestAndOpensNothingUntapped() {
        start();
        // Every case below is cancelled and none starts an activity: local paths that are not
        // pages, and outside links that are untapped, not in the main frame, plain http or
        // carrying user info.
        assertTrue(navigate(PAGE + "_native/unknown.js", true, false));
        assertTrue(navigate(PAGE + "a/../settings", true, false));
        assertTrue(navigate(PAGE + "api/trips", true, false));
        assertTrue(navigate("https://guide.example/paris", true, false));
        assertTrue(navigate("https://guide.example/paris", false, true));
        assertTrue(navigate("http://guide.example/paris", true, true));
        assertTrue(navigate("https://user@guide.example/paris", true, true));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Once startActivity checks resolution, a valid tapped link finds no app and a toast
        // appears instead of an intent.
        device().checkActivities(true);
        assertTrue(navigate("https://guide.example/paris", true, true));
        assertEquals("Aucune application ne peut ouvrir ce lien.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void onlyTrustedApkDownloadsAreHandedOutside() {
        start();
        // An APK on another host and a PDF on the page origin are expected to start nothing; only
        // the APK on the page origin is handed out as a VIEW intent.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://other.example/talravel.apk", "", "", "application/vnd.android.package-archive", 10);
        shadowOf(webView).getDownloadListener().onDownloadStart(PAGE + "files/report.pdf", "", "", "application/pdf", 10);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(webView).getDownloadListener().onDownloadStart(PAGE + "files/talravel.apk", "", "", "application/vnd.android.package-archive", 10);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(PAGE + "files/talravel.apk", download.getDataString());
    }

    @Test public void mediaRequestIsGrantedAfterThePermissionDialog() {
        start();
        // VIDEO appears twice, yet the dialog asks for each permission once and the grant holds
        // two resources, so duplicates collapse.
        PageRequest request = new PageRequest(PAGE, VIDEO, AUDIO, VIDEO);
        chrome().onPermissionRequest(request);
        String[] asked = dialog().requestedPermissions;
        assertEquals(Set.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), new HashSet<>(Arrays.asList(asked)));
        // The grant is recorded in the shadow before the result arrives, as the system does when
        // the user accepts; the all-zero result array is PERMISSION_GRANTED for each entry.
        device().grantPermissions(asked);
        activity.onRequestPermissionsResult(dialog().requestCode, asked, new int[asked.length]);
        assertEquals(2, request.granted.length);
        assertEquals(Set.of(VIDEO, AUDIO), new HashSet<>(Arrays.asList(request.granted)));
    }

    @Test public void mediaIsDeniedForRefusalOtherResourcesAndUntrustedPages() {
        start();
        PageRequest refused = new PageRequest(PAGE, VIDEO, AUDIO);
        chrome().onPermissionRequest(refused);
        device().grantPermissions(Manifest.permission.RECORD_AUDIO);
        // CAMERA comes back as -1 (PERMISSION_DENIED) while RECORD_AUDIO is held, and the whole
        // request is denied rather than partly granted.
        activity.onRequestPermissionsResult(dialog().requestCode, new String[] { Manifest.permission.CAMERA }, new int[] { -1 });
        assertTrue(refused.denied);
        // With RECORD_AUDIO already held, an audio-only request is granted at once, without any
        // dialog result being delivered.
        PageRequest held = new PageRequest(PAGE, AUDIO);
        chrome().onPermissionRequest(held);
        assertArrayEquals(new String[] { AUDIO }, held.granted);
        // Denied at once: a request that adds MIDI_SYSEX, a request with no resources, and one
        // from another origin.
        for (PageRequest denied : new PageRequest[] { new PageRequest(PAGE, AUDIO, PermissionRequest.RESOURCE_MIDI_SYSEX), new PageRequest(PAGE), new PageRequest("https://other.example/", AUDIO) }) {
            chrome().onPermissionRequest(denied);
            assertTrue(denied.denied);
        }
        // After the WebView's URL becomes the _native index path, a request with the page origin
        // is denied, so the current URL is checked as well as the request's origin.
        webView.loadUrl(PAGE + "_native/index.html");
        PageRequest untrustedPage = new PageRequest(PAGE, AUDIO);
        chrome().onPermissionRequest(untrustedPage);
        assertTrue(untrustedPage.denied);
    }

    @Test public void oneMediaRequestPendsAtATimeUntilCancelled() {
        start();
        // CAMERA is held but RECORD_AUDIO is not, so the first audio request waits on a dialog.
        device().grantPermissions(Manifest.permission.CAMERA);
        PageRequest first = new PageRequest(PAGE, AUDIO);
        chrome().onPermissionRequest(first);
        PageRequest second = new PageRequest(PAGE, VIDEO);
        // A second request made while one pends is denied at once; cancelling that already denied
        // request leaves the first pending, as the denial of the third shows.
        chrome().onPermissionRequest(second);
        assertTrue(second.denied);
        chrome().onPermissionRequestCanceled(second);
        PageRequest third = new PageRequest(PAGE, VIDEO);
        chrome().onPermissionRequest(third);
        assertTrue(third.denied);
        // After the pending request is cancelled, its late dialog result grants and denies
        // nothing, and the next video request is granted directly because CAMERA is held.
        chrome().onPermissionRequestCanceled(first);
        device().grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(dialog().requestCode, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { 0 });
        assertNull(first.granted);
        assertFalse(first.denied);
        PageRequest fourth = new PageRequest(PAGE, VIDEO);
        chrome().onPermissionRequest(fourth);
        assertArrayEquals(new String[] { VIDEO }, fourth.granted);
    }

    @Test public void pickedMediaGoesBackToThePage() throws Exception {
        start();
        Answer answer = new Answer();
        assertTrue(chrome().onShowFileChooser(webView, answer, new Chooser(MANY, "image/*", "text/html")));
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[] { "image/*" }, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // A file whose actual and reported sizes are both 5_000_000 bytes sits at the limit and is
        // accepted.
        Uri photo = PickedFiles.file("image/jpeg", 5_000_000, 5_000_000L);
        // A single pick comes back in getData() rather than in clip data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] { photo }, await(answer));
    }

    @Test public void pickLimits() throws Exception {
        start();
        // Eight files are accepted; a ninth makes the whole pick answer null and shows the
        // size-and-type toast.
        Uri[] eight = new Uri[8];
        for (int index = 0; index < eight.length; index++) eight[index] = PickedFiles.file("video/mp4", 10, 10L);
        assertArrayEquals(eight, pick(eight));
        Uri[] nine = Arrays.copyOf(eight, 9);
        nine[8] = PickedFiles.file("image/png", 10, 10L);
        assertNull(pick(nine));
        assertEquals("Choisissez une image ou vidéo de 5 Mo maximum.", ShadowToast.getTextOfLatestToast());
        // Also refused: a reported size one byte over 5_000_000, no reported size with 5_000_001
        // actual bytes, a non-media type, and a file: URI that does not come from a content
        // provider.
        assertNull(pick(PickedFiles.file("image/jpeg", 10, 5_000_001L)));
        assertNull(pick(PickedFiles.file("image/jpeg", 5_000_001, null)));
        assertNull(pick(PickedFiles.file("text/plain", 10, 10L)));
        assertNull(pick(Uri.fromFile(new File("/sdcard/photo.jpg"))));
    }

    @Test public void chooserAnswersNullWhenCancelledUntrustedOrUnavailable() {
        start();
        Answer cancelled = new Answer();
        chrome().onShowFileChooser(webView, cancelled, new Chooser(ONE));
        // A cancelled picker answers the page with null, once only, since Answer fails the test on
        // a second answer.
        shadowOf(activity).receiveResult(picker(), Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.answered);
        assertNull(cancelled.value);
        // On the _native index URL the chooser answers at once and no picker is started.
        webView.loadUrl(PAGE + "_native/index.html");
        Answer untrusted = new Answer();
        chrome().onShowFileChooser(webView, untrusted, new Chooser(ONE));
        assertTrue(untrusted.answered);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Back on an ordinary page URL but with resolution checks on, the picker cannot start, so
        // the page gets null and a toast.
        webView.loadUrl(PAGE + "trips");
        device().checkActivities(true);
        Answer unavailable = new Answer();
        chrome().onShowFileChooser(webView, unavailable, new Chooser(ONE));
        assertTrue(unavailable.answered);
        assertNull(unavailable.value);
        assertEquals("Aucun sélecteur de fichiers disponible.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aPickSupersededByANewerChooserOrOnDestroyIsDropped() throws Exception {
        start();
        Answer first = new Answer();
        chrome().onShowFileChooser(webView, first, new Chooser(ONE));
        // awaitPosted waits until the background check of this pick has queued its answer on the
        // main looper, without letting it run.
        shadowOf(activity).receiveResult(picker(), Activity.RESULT_OK, new Intent().setData(PickedFiles.file("image/png", 10, 10L)));
        awaitPosted();
        Answer second = new Answer();
        // A newer chooser opened while the first pick's answer is still queued leaves the first
        // callback with null instead of the picked file.
        chrome().onShowFileChooser(webView, second, new Chooser(ONE));
        assertNull(await(first));
        shadowOf(activity).receiveResult(picker(), Activity.RESULT_OK, new Intent().setData(PickedFiles.file("image/png", 10, 10L)));
        awaitPosted();
        // The second pick's answer is still queued when the activity is destroyed; after idling it
        // is dropped and the callback is never called.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.answered);
    }

    @Test public void fullscreenTakesTheWebViewsPlaceUntilHiddenOrBack() {
        start();
        Hidden first = new Hidden();
        View player = new View(activity);
        // The custom view is added as child 1 on top of the WebView, which is set to GONE.
        chrome().onShowCustomView(player, first);
        assertEquals(View.GONE, webView.getVisibility());
        assertSame(player, content.getChildAt(1));
        Hidden second = new Hidden();
        // A second custom view while one is shown is refused by hiding it at once, and the frame
        // keeps two children.
        chrome().onShowCustomView(new View(activity), second);
        assertTrue(second.hidden);
        assertEquals(2, content.getChildCount());
        chrome().onHideCustomView();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(1, content.getChildCount());
        assertTrue(first.hidden);
        Hidden third = new Hidden();
        chrome().onShowCustomView(new View(activity), third);
        // Back first leaves fullscreen, then goes back in the WebView's history, and with no
        // history moves the task to the back instead of finishing the activity.
        pressBack();
        assertTrue(third.hidden);
        assertEquals(View.VISIBLE, webView.getVisibility());
        shadowOf(webView).setCanGoBack(true);
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        pressBack();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test public void pauseFlushesCookiesAndDestroyAnswersWhatPends() {
        start();
        boolean[] flushed = { false };
        // Replaces the static cookie manager that the shadow hands out, so the call to flush() can
        // be observed.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() { @Override public void flush() { flushed[0] = true; } });
        PageRequest media = new PageRequest(PAGE, VIDEO);
        chrome().onPermissionRequest(media);
        Answer files = new Answer();
        chrome().onShowFileChooser(webView, files, new Chooser(ONE));
        // The flush is expected on pause already, before stop and destroy.
        controller.pause();
        assertTrue(flushed[0]);
        // Destroy denies the pending media request, answers the open chooser with null, destroys
        // the WebView and detaches it from its parent.
        controller.stop().destroy();
        assertTrue(media.denied);
        assertTrue(files.answered);
        assertNull(files.value);
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(webView.getParent());
    }

    @Test public void contentIsPaddedBySystemBarCutoutAndKeyboardInsets() {
        start();
        // Bars give top 48 and bottom 24, the cutout gives left 32, the keyboard gives bottom 300;
        // the expected padding takes the largest per side: left 32, top 48, right 0, bottom
        // max(24, 300) = 300, not their sum.
        WindowInsets insets = new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 48, 0, 24)).setInsets(WindowInsets.Type.displayCutout(), Insets.of(32, 0, 0, 0)).setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build();
        content.dispatchApplyWindowInsets(insets);
        assertEquals(Arrays.asList(32, 48, 0, 300), Arrays.asList(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), content.getPaddingBottom()));
    }

    /**
     * Registers PickedFiles under the authority picked.files before building the activity, then
     * setup() runs create, start and resume.
     */
    private void start() {
        Robolectric.setupContentProvider(PickedFiles.class, "picked.files");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        content = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Anything other than a WebView at child 0 means a failure text or an update screen was
        // shown.
        webView = content.getChildAt(0) instanceof WebView ? (WebView) content.getChildAt(0) : null;
    }

    private void startWithIndex(String json) { InstalledIndex.index = index(json); start(); }

    /**
     * Builds a new stream on each call, so every start reads the whole JSON from its first byte.
     */
    private static Callable<InputStream> index(String json) { return () -> new ByteArrayInputStream(json.getBytes(UTF_8)); }

    /** A valid index padded with leading spaces to the given size in bytes. */
    private static String padded(int size) { String json = "{" + INDEX + "," + RUNTIME + "}"; return " ".repeat(size - json.length()) + json; }

    /**
     * Null when child 0 is not a TextView, as for the WebView or the update screen's LinearLayout.
     */
    private String shownText() { return content.getChildAt(0) instanceof TextView ? ((TextView) content.getChildAt(0)).getText().toString() : null; }

    /**
     * Calls the activity's WebViewClient as the engine would, with the gesture flag always false.
     */
    private WebResourceResponse load(String url, String method, boolean mainFrame) { return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new EngineRequest(url, method, mainFrame, false)); }

    /**
     * Always a GET; the result is the client's decision, true when the WebView must not load the
     * URL itself.
     */
    private boolean navigate(String url, boolean mainFrame, boolean gesture) { return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new EngineRequest(url, "GET", mainFrame, gesture)); }

    /**
     * The application shadow holds the granted permissions and the checkActivities switch that the
     * activity runs against.
     */
    private static ShadowApplication device() { return shadowOf(RuntimeEnvironment.getApplication()); }

    /**
     * Removes the next intent started for a result, so each call consumes one picker launch.
     */
    private Intent picker() { return shadowOf(activity).getNextStartedActivityForResult().intent; }

    /**
     * The latest permission request; its requestCode must be passed back to
     * onRequestPermissionsResult.
     */
    private ShadowActivity.PermissionsRequest dialog() { return shadowOf(activity).getLastRequestedPermission(); }

    private WebChromeClient chrome() { return shadowOf(webView).getWebChromeClient(); }

    /**
     * Reads and closes the response stream; an empty stream, as for HEAD, gives the empty string.
     */
    private static String body(WebResourceResponse response) throws IOException { try (InputStream data = response.getData()) { return new String(data.readAllBytes(), UTF_8); } }

    /**
     * Reads from the source tree by a relative path, so the tests must run with the module root as
     * working directory.
     */
    private static String bundled(String asset) throws IOException { return Files.readString(Paths.get("src/main/assets", asset)); }

    /**
     * A full key press, down then up.
     */
    private void pressBack() { activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); }

    /** Opens a chooser, lets the picker return these files and waits for the page's answer. */
    private Uri[] pick(Uri... files) throws Exception {
        Answer answer = new Answer();
        chrome().onShowFileChooser(webView, answer, new Chooser(MANY));
        // Several files come back as clip data, the first as the clip's initial item and the rest
        // added after it; files must not be empty.
        ClipData clip = ClipData.newRawUri("picked", files[0]);
        for (int index = 1; index < files.length; index++) clip.addItem(new ClipData.Item(files[index]));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker(), Activity.RESULT_OK, result);
        return await(answer);
    }

    /** Runs the UI thread until the background file check has answered the page. */
    private static Uri[] await(Answer answer) throws InterruptedException {
        // Polls for up to 20 s, idling the main looper every 5 ms so that an answer posted from
        // the background thread runs.
        for (long end = System.currentTimeMillis() + 20_000; !answer.answered && System.currentTimeMillis() < end; Thread.sleep(5)) shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the page was answered", answer.answered);
        return answer.value;
    }

    /** Waits until the background file check has posted its result to the UI thread. */
    private static void awaitPosted() throws InterruptedException {
        // Only sleeps and never idles, so the posted result stays queued for the caller to act on
        // before it runs.
        for (long end = System.currentTimeMillis() + 20_000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) Thread.sleep(5);
        assertFalse("the file check posted its result", shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The page's camera and microphone request. */
    private static final class PageRequest extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        /**
         * Set by grant() to the array the activity passes in; stays null when nothing is granted.
         */
        String[] granted;
        boolean denied;

        PageRequest(String origin, String... resources) { this.origin = Uri.parse(origin); this.resources = resources; }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /** The page's side of a file chooser. */
    private static final class Answer implements ValueCallback<Uri[]> {
        boolean answered;
        Uri[] value;

        /**
         * Fails the test on a second answer, so each chooser callback must be answered exactly
         * once.
         */
        @Override public void onReceiveValue(Uri[] value) { assertFalse("answered once", answered); answered = true; this.value = value; }
    }

    private static final class Chooser extends WebChromeClient.FileChooserParams {
        private final int mode;
        private final String[] types;

        Chooser(int mode, String... types) { this.mode = mode; this.types = types; }

        @Override public int getMode() { return mode; }
        @Override public String[] getAcceptTypes() { return types; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * Returns null, so the ACTION_OPEN_DOCUMENT intent that the tests inspect is built by the
         * activity itself.
         */
        @Override public Intent createIntent() { return null; }
    }

    private static final class Hidden implements WebChromeClient.CustomViewCallback {
        boolean hidden;

        @Override public void onCustomViewHidden() { hidden = true; }
    }

    /**
     * The document provider of the picker: content://picked.files/NAME?type=T&size=N&reported=R
     * serves N bytes of type T and gives R as their size in its query, or no size without R.
     */
    public static final class PickedFiles extends ContentProvider {
        /**
         * Numbers the URIs so each file has its own path; being static, the count carries on
         * across tests.
         */
        private static int count;

        static Uri file(String type, long size, Long reported) {
            // For example, the third call with image/png, 10 and 10L gives path file3 and query
            // type=image%2Fpng, size=10, reported=10, since Uri.encode escapes the slash.
            return Uri.parse("content://picked.files/file" + ++count + "?type=" + Uri.encode(type) + "&size=" + size + (reported == null ? "" : "&reported=" + reported));
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return uri.getQueryParameter("type"); }
        /**
         * One SIZE row holding the reported parameter as a string, or null when it is absent, so
         * an unreported size can only be caught by counting bytes, as pickLimits expects.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.SIZE });
            cursor.addRow(new Object[] { uri.getQueryParameter("reported") });
            return cursor;
        }
        /**
         * Creates a temporary file set to the requested length, opens it read-only and deletes it
         * when the JVM exits; any IOException is rethrown as FileNotFoundException, the only
         * checked exception openFile may throw.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                File file = File.createTempFile("picked", ".bin");
                file.deleteOnExit();
                try (RandomAccessFile data = new RandomAccessFile(file, "rw")) { data.setLength(Long.parseLong(uri.getQueryParameter("size"))); }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException failure) { throw new FileNotFoundException(failure.getMessage()); }
        }
        /**
         * Insert, delete and update change nothing and report no row.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }
}
