/*
 * Robolectric tests that drive MainActivity the way the WebView and the system would. launch
 * builds the activity from the launcher intent and picks out its WebView, shadow, button bar and
 * GiriAndroid bridge. Each test then calls the WebView client, chrome client, download listener or
 * bridge directly, and feeds back permission and activity results. Work the activity posts to the
 * main thread is visible only after idle(). Downloads land through MediaStoreStandIn and camera
 * files through CameraProvider. The two sign-in tests run against SignInSiteStandIn's loopback
 * server and poll with waitFor until the exchange result arrives.
 */
package in.dorlarel.giritoolsscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base of every on-site URL here; the activity is expected to load SITE + "/" at launch and to
     * treat this host and its www subdomain as its own.
     */
    static final String SITE = "https://webapp.example";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    LinearLayout root;
    WebView web;
    ShadowWebView page;
    /**
     * The object the activity registered as GiriAndroid; calling it here plays the part of calls
     * from page script.
     */
    MainActivity.DocumentBridge bridge;

    /** Opens MainActivity from the manifest's launcher intent. */
    @Before public void launch() {
        // Registered before the activity is built so its MediaStore inserts, updates and deletes
        // reach MediaStoreStandIn, which writes real files under public external storage that the
        // download tests read back.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = packages.getLaunchIntentForPackage("in.dorlarel.giritoolsscan");
        // Fails early if the manifest's launcher entry no longer resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), packages.resolveActivity(intent, 0).activityInfo.name);
        // setup() runs create, start and resume and makes the activity visible, so the WebView has
        // already loaded its start page.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Assumes the content root is a LinearLayout holding the WebView at index 0 and the button
        // bar at index 1; button(index) relies on the same layout.
        root = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        page = shadowOf(web);
        bridge = (MainActivity.DocumentBridge) page.getJavascriptInterface("GiriAndroid");
        idle();
    }

    /**
     * Runs every task queued on the main looper; toasts, loads, theme changes and started
     * activities that the activity posts are observable only after this.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    Button button(int index) { return (Button) ((LinearLayout) root.getChildAt(1)).getChildAt(index); }

    /**
     * A bare WebResourceRequest for shouldOverrideUrlLoading: only the URL and the main-frame flag
     * vary, and every request reports a user gesture, GET and no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** A page media request that records how it was answered. */
    static class MediaRequest extends PermissionRequest {
        final String origin; final String[] resources; String[] granted; boolean denied;
        MediaRequest(String origin, String... resources) { this.origin = origin; this.resources = resources; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return resources; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    /**
     * File chooser parameters with a fixed mode, capture flag and accept list; createIntent
     * returns null, so every picker intent the tests inspect comes from the activity.
     */
    static class Chooser extends WebChromeClient.FileChooserParams {
        final int mode; final boolean capture; final String[] accept;
        Chooser(int mode, boolean capture, String... accept) { this.mode = mode; this.capture = capture; this.accept = accept; }
        public int getMode() { return mode; }
        public String[] getAcceptTypes() { return accept; }
        public boolean isCaptureEnabled() { return capture; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return null; }
    }

    /** The page's file input: remembers every answer it gets. */
    static class Answers implements ValueCallback<Uri[]> {
        final List<Uri[]> values = new ArrayList<>();
        public void onReceiveValue(Uri[] value) { values.add(value); }
    }

    /**
     * Adds to Robolectric's application-wide granted set, which the activity's permission checks
     * read.
     */
    void grant(String... permissions) { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions); }

    @Test public void startLoadsSiteAndShowsBar() {
        assertEquals(SITE + "/", page.getLastLoadedUrl());
        // Labels are read by position, so this also pins the button order that
        // barButtonsLoadTheirPages indexes into.
        String[] labels = new String[5];
        for (int i = 0; i < 5; i++) labels[i] = button(i).getText().toString();
        assertArrayEquals(new String[]{"Home", "Tools", "Audio", "Camera", "Table"}, labels);
    }

    @Test public void barButtonsLoadTheirPages() {
        String[] pages = {"/", "/", "/audio-editor/", "/book-to-editable-word/", "/photo-to-editable-word/"};
        // Resetting to about:blank before each click means the last loaded URL can only come from
        // that click; Home and Tools both lead to "/".
        for (int i = 4; i >= 0; i--) {
            web.loadUrl("about:blank");
            button(i).performClick();
            assertEquals(SITE + pages[i], page.getLastLoadedUrl());
        }
    }

    @Test public void linksStayOnSiteOrGoOut() {
        ShadowActivity shadow = shadowOf(activity);
        // The site itself and its www host stay in the WebView, so false is returned.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web, request(SITE + "/audio-editor/", true)));
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web, request("https://www.webapp.example/x", true)));
        // Off-site https and the mailto, tel and upi schemes are handed to another app: the call
        // returns true and starts an ACTION_VIEW intent carrying the exact link.
        for (String link : new String[]{"https://other.example/a", "mailto:a@b.example", "tel:123", "upi://pay?pa=x"}) {
            assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, request(link, true)));
            Intent out = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(link, out.getDataString());
        }
        // An off-site subframe and plain http to the site's host are both blocked with true, and
        // neither starts an activity; the unsupported-link toast can be read only after idle.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, request("https://other.example/frame", false)));
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, request("http://webapp.example/", true)));
        assertNull(shadow.getNextStartedActivity());
        idle();
        assertEquals("Unsupported link.", ShadowToast.getTextOfLatestToast());

        // A one-element array lets the anonymous handler record the call; the SSL error must end
        // in cancel even though the URL is on the site.
        boolean[] cancelled = {false};
        page.getWebViewClient().onReceivedSslError(web, new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, SITE + "/"));
        assertTrue(cancelled[0]);
    }

    @Test public void hooksOnlyOnSiteAndThemeRepaints() {
        // An off-site finish evaluates no script at all; an on-site finish injects the loader for
        // the site's native script.
        page.getWebViewClient().onPageFinished(web, "https://other.example/");
        assertNull(page.getLastEvaluatedJavascript());
        page.getWebViewClient().onPageFinished(web, SITE + "/");
        assertTrue(page.getLastEvaluatedJavascript().contains("/assets/bananatools-native.js"));

        // true selects the dark palette and false the light one; the colours are applied through a
        // posted task, hence idle before each check.
        bridge.setChromeTheme(true);
        idle();
        assertEquals(Color.rgb(13, 19, 32), ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(Color.rgb(19, 30, 46), ((ColorDrawable) root.getChildAt(1).getBackground()).getColor());
        assertEquals(Color.rgb(224, 237, 252), button(3).getCurrentTextColor());
        bridge.setChromeTheme(false);
        idle();
        assertEquals(Color.rgb(250, 250, 248), ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(Color.rgb(39, 82, 60), button(3).getCurrentTextColor());
    }

    @Test public void pageMediaRequests() {
        WebChromeClient chrome = page.getWebChromeClient();
        // Off-site origins and MIDI sysex are denied outright; with CAMERA already granted,
        // on-site video is granted at once with exactly the requested resource.
        MediaRequest offSite = new MediaRequest("https://other.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        MediaRequest midi = new MediaRequest(SITE + "/", PermissionRequest.RESOURCE_MIDI_SYSEX);
        chrome.onPermissionRequest(offSite);
        chrome.onPermissionRequest(midi);
        grant(Manifest.permission.CAMERA);
        MediaRequest video = new MediaRequest(SITE + "/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(video);
        idle();
        assertTrue(offSite.denied && midi.denied);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, video.granted);

        MediaRequest audio = new MediaRequest(SITE + "/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Without RECORD_AUDIO the page request is held and a runtime request for RECORD_AUDIO is
        // made instead; the page is answered only in onRequestPermissionsResult.
        chrome.onPermissionRequest(audio);
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // Granted in the app state as well as in the result array, so the outcome holds whichever
        // of the two the activity checks.
        grant(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, audio.granted);

        // Revoking RECORD_AUDIO makes the next audio request ask again; a denied result then
        // denies the page request and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MediaRequest refused = new MediaRequest(SITE + "/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(refused);
        idle();
        asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(refused.denied);
        assertEquals("Microphone permission denied.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void cameraChooserWaitsForPermissionThenOpensPicker() {
        Answers answers = new Answers();
        page.getWebChromeClient().onShowFileChooser(web, answers, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN, true, "image/*"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // Robolectric records the permission prompt as a started activity; reading it here
        // consumes it, so the next started activity seen below is the picker.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        assertEquals("image/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
    }

    @Test public void fileChooserAnswersPage() throws Exception {
        WebChromeClient chrome = page.getWebChromeClient();
        ShadowActivity shadow = shadowOf(activity);
        Answers answers = new Answers();
        Uri one = Uri.parse("content://docs/1"), two = Uri.parse("content://docs/2");

        // Single pick: the URI arrives as the result's data and the page gets a one-element array.
        chrome.onShowFileChooser(web, answers, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN, false, "audio/*"));
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(one));

        // Multiple mode sets EXTRA_ALLOW_MULTIPLE on the wrapped intent, and the two picked URIs
        // come back through ClipData in order.
        chrome.onShowFileChooser(web, answers, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, false, "image/*"));
        picker = shadow.getNextStartedActivityForResult().intent;
        assertTrue(picker.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadow.receiveResult(picker, Activity.RESULT_OK, picked);

        grant(Manifest.permission.CAMERA);
        // With CAMERA granted, a capture request goes straight to ACTION_IMAGE_CAPTURE, whose
        // EXTRA_OUTPUT is a CameraProvider URI.
        chrome.onShowFileChooser(web, answers, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN, true, "image/*"));
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes as the camera app would: the resolver reaches CameraProvider.openFile, so the
        // three bytes land in cache/camera/<last segment>, which the length check below confirms.
        try (OutputStream output = activity.getContentResolver().openOutputStream(photo)) { output.write(new byte[]{1, 2, 3}); }
        // The camera returns no data intent; the page still receives the EXTRA_OUTPUT URI.
        shadow.receiveResult(camera, Activity.RESULT_OK, null);

        // A chooser with no accept types still opens a picker; cancelling answers the page with
        // null rather than leaving its callback unanswered.
        chrome.onShowFileChooser(web, answers, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN, false));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // Four rounds give four answers in call order, so none was dropped or repeated.
        assertEquals(4, answers.values.size());
        assertArrayEquals(new Uri[]{one}, answers.values.get(0));
        assertArrayEquals(new Uri[]{one, two}, answers.values.get(1));
        assertArrayEquals(new Uri[]{photo}, answers.values.get(2));
        assertEquals(3, new File(new File(activity.getCacheDir(), "camera"), photo.getLastPathSegment()).length());
        assertNull(answers.values.get(3));
    }

    /**
     * The folder MediaStoreStandIn publishes into: the public Downloads directory plus the app's
     * subfolder, taken from the RELATIVE_PATH the activity sends.
     */
    static File downloads() { return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BananaTools"); }

    /**
     * NO_WRAP keeps the Base64 on one line with no line breaks.
     */
    static String encode(byte[] bytes) { return Base64.encodeToString(bytes, Base64.NO_WRAP); }

    @Test public void chunkedDownloadIsPublished() throws Exception {
        // Declared size 11 matches the chunks exactly: "hello " is 6 bytes and "world" is 5, so
        // finish succeeds and publishes.
        String token = bridge.beginDownload("notes.txt", "text/plain", 11);
        assertTrue(bridge.appendDownload(token, encode("hello ".getBytes())));
        assertTrue(bridge.appendDownload(token, encode("world".getBytes())));
        assertTrue(bridge.finishDownload(token));
        assertEquals("hello world", new String(Files.readAllBytes(new File(downloads(), "notes.txt").toPath())));
        // Only the final name is listed, and File.list includes dot files, so no hidden .pending-
        // copy is left behind.
        assertEquals(List.of("notes.txt"), Arrays.asList(downloads().list()));
    }

    @Test public void brokenDownloadsPublishNothing() {
        // Declared 10 bytes: a wrong token is refused, 5 bytes fit, 6 more would make 11 and are
        // refused, and finishing at 5 of 10 fails.
        String token = bridge.beginDownload("short.pdf", "application/pdf", 10);
        assertFalse(bridge.appendDownload("wrong", encode("12345".getBytes())));
        assertTrue(bridge.appendDownload(token, encode("12345".getBytes())));
        assertFalse(bridge.appendDownload(token, encode("123456".getBytes())));
        assertFalse(bridge.finishDownload("wrong"));
        assertFalse(bridge.finishDownload(token));
        // After cancel the token is dead for both append and finish.
        bridge.cancelDownload(token);
        assertFalse(bridge.appendDownload(token, encode("12345".getBytes())));
        assertFalse(bridge.finishDownload(token));
        // An empty token marks a refused begin: here a name with a parent-directory segment, then
        // one with an .exe extension.
        assertEquals("", bridge.beginDownload("../x.pdf", "application/pdf", 10));
        assertEquals("", bridge.beginDownload("x.exe", "application/pdf", 10));
        // Passes when the folder is missing or empty; since dot files are listed too, none of the
        // refused or cancelled downloads left a pending file.
        assertFalse(downloads().exists() && downloads().list().length > 0);
    }

    @Test public void saveBase64AndBlobDownloads() throws Exception {
        // 300 bytes encode to 400 Base64 characters, which the default flags would break into
        // 76-character lines, so this exercises the unwrapped path.
        byte[] table = new byte[300];
        Arrays.fill(table, (byte) 'a');
        bridge.saveBase64(encode(table), "giri-tools-editable-table.csv", "text/csv");
        idle();
        assertArrayEquals(table, Files.readAllBytes(new File(downloads(), "giri-tools-editable-table.csv").toPath()));
        // A name outside the accepted ones, other.csv, is refused with a toast.
        bridge.saveBase64(encode(table), "other.csv", "text/csv");
        idle();
        assertEquals("Unsupported download name.", ShadowToast.getTextOfLatestToast());
        // A .docx save of 100 zero bytes with an empty MIME type fails with the generic save
        // toast; the count of 1 shows that neither refused save wrote a file.
        bridge.saveBase64(encode(new byte[100]), "giri-tools-document.docx", "");
        idle();
        assertEquals("Unable to save document. Try using the website.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads().list().length);

        // The blob URL is resolved inside the page: the injected script fetches it, with the URL
        // JSON-escaped so slashes appear as \/, and passes the data back through
        // GiriAndroid.saveBase64 under the .docx name.
        page.getDownloadListener().onDownloadStart("blob:https://webapp.example/1234", "", "", "", 0);
        assertTrue(page.getLastEvaluatedJavascript().contains("fetch(\"blob:https:\\/\\/webapp.example\\/1234\")"));
        assertTrue(page.getLastEvaluatedJavascript().contains("GiriAndroid.saveBase64(d,'giri-tools-document.docx'"));
    }

    @Test public void voiceRecognizerAndResultStayOnSite() {
        ShadowActivity shadow = shadowOf(activity);
        // hi-IN is passed through as the recognizer language, while ta-IN below falls back to
        // en-IN.
        bridge.startVoiceInstructions("hi-IN");
        idle();
        Intent voice = shadow.getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        assertEquals("hi-IN", voice.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The first result string reaches the page as a banana-voice-instructions event with an
        // empty error.
        shadow.receiveResult(voice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("two pages"))));
        idle();
        assertTrue(page.getLastEvaluatedJavascript().contains("banana-voice-instructions',{detail:{text:\"two pages\",error:\"\"}"));

        bridge.startVoiceInstructions("ta-IN");
        idle();
        voice = shadow.getNextStartedActivityForResult().intent;
        assertEquals("en-IN", voice.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Once the WebView is off the site, the cancelled result evaluates no new script (the last
        // script still carries "two pages") and startSpeechRecognition starts no recognizer.
        web.loadUrl("https://other.example/");
        shadow.receiveResult(voice, Activity.RESULT_CANCELED, null);
        bridge.startSpeechRecognition();
        idle();
        assertNull(shadow.getNextStartedActivityForResult());
        assertTrue(page.getLastEvaluatedJavascript().contains("text:\"two pages\""));
    }

    @Test public void backWalksHistoryThenDoublePressFinishes() {
        // Two history entries let the first back press go back instead of counting toward exit.
        page.pushEntryToHistory(SITE + "/");
        page.pushEntryToHistory(SITE + "/audio-editor/");
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertEquals(SITE + "/", web.getUrl());
        // Moving the clock a minute ahead puts any earlier press far outside the exit window, so
        // this press only shows the toast.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        assertEquals("Press back again to exit BananaTools", ShadowToast.getTextOfLatestToast());
        // A press 2.5 s later does not exit but becomes the new reference; one 1.5 s after it does
        // exit, so the window lies between these two gaps.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void destroyAnswersPendingRequests() {
        Answers answers = new Answers();
        // Both requests are left pending: the chooser awaits its picker result and the audio
        // request awaits RECORD_AUDIO, which is not granted.
        page.getWebChromeClient().onShowFileChooser(web, answers, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN, false));
        MediaRequest audio = new MediaRequest(SITE + "/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        page.getWebChromeClient().onPermissionRequest(audio);
        idle();
        // Destroy answers each pending request once, with null for the chooser and a deny for the
        // media request, and destroys the WebView.
        controller.pause().stop().destroy();
        assertTrue(audio.denied);
        assertEquals(1, answers.values.size());
        assertNull(answers.values.get(0));
        assertTrue(page.wasDestroyCalled());
    }

    @Test public void appVersionIsManifestVersion() throws Exception {
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName, bridge.getAppVersion());
        // Also pins the manifest versionName to 2.7.
        assertEquals("2.7", bridge.getAppVersion());
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about 5 s, idling each time so results posted
        // to the main thread get run; the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { Thread.sleep(10); idle(); }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Preferences file holding the pending sign-in state and verifier between opening the browser
     * and handling the return link.
     */
    SharedPreferences pending() { return activity.getSharedPreferences("banana-mobile-signin-v1", Activity.MODE_PRIVATE); }

    @Test public void googleSignInThroughSite() throws Exception {
        SignInSiteStandIn site = SignInSiteStandIn.start();
        try {
            // Stores a pending state and opens a browsable VIEW of the site's /mobile-sign-in/
            // page carrying that state.
            bridge.openExternalSignIn();
            idle();
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertTrue(browser.getDataString().startsWith(SITE + "/mobile-sign-in/?state="));
            Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(SignInSiteStandIn.browse(browser.getDataString())));
            assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(back, 0).activityInfo.name);
            // Delivering the link to the running activity starts the code exchange over https,
            // which SignInSiteStandIn's URL handler sends to the loopback server.
            controller.newIntent(back);
            waitFor(() -> "Google sign-in complete. Your chapter is ready.".equals(ShadowToast.getTextOfLatestToast()));
            // Success leaves the session cookie in the WebView's cookie store, clears both pending
            // values and tells the page through a banana-auth-ready event.
            assertTrue(CookieManager.getInstance().getCookie(SITE + "/").startsWith("__Host-giri_session="));
            assertFalse(pending().contains("pending_state") || pending().contains("pending_verifier"));
            assertTrue(page.getLastEvaluatedJavascript().contains("new Event('banana-auth-ready')"));
        } finally { site.stop(); }
    }

    @Test public void signInLinkRefusals() throws Exception {
        SignInSiteStandIn site = SignInSiteStandIn.start();
        try {
            bridge.openExternalSignIn();
            idle();
            // The state stored by openExternalSignIn; the bad values below differ from it in
            // content, by one extra character and by one missing character.
            String state = pending().getString("pending_state", null);
            // 43 characters, the length of the site's codes: 32 random bytes in unpadded URL-safe
            // Base64.
            String code = "c".repeat(43);
            for (String bad : new String[]{"s".repeat(43), state + "x", state.substring(1)}) {
                ShadowToast.reset();
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bananatools://auth?state=" + bad + "&code=" + code)));
                idle();
                assertEquals("The Google sign-in link is invalid or expired. Try again.", ShadowToast.getTextOfLatestToast());
            }
            // None of the bad links reached the server; they are refused before any exchange.
            assertEquals(0, site.exchanges.get());

            // Right state but a code the server never issued: one exchange is made, the server
            // answers 400, the transfer-failed toast shows, and the pending state and verifier
            // stay stored.
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bananatools://auth?state=" + state + "&code=" + code)));
            waitFor(() -> "Google sign-in transfer failed. Try again in Chrome.".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(1, site.exchanges.get());
            assertEquals(state, pending().getString("pending_state", null));
            assertTrue(pending().contains("pending_verifier"));
        } finally { site.stop(); }
    }
}
