package in.dorlarel.giritoolsscan;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String HOST = "webapp.example";
    private static final String SITE = "https://" + HOST;
    /**
     * PICK_FILE and VOICE_INSTRUCTION_RESULT come back through onActivityResult, while
     * CAMERA_PERMISSION and AUDIO_PERMISSION come back through onRequestPermissionsResult, so the
     * shared value 703 lands in separate callbacks.
     */
    private static final int PICK_FILE = 701;
    private static final int CAMERA_PERMISSION = 702;
    private static final int AUDIO_PERMISSION = 703;
    private static final int VOICE_INSTRUCTION_RESULT = 703;

    private WebView web;
    /**
     * Pending page file request; it is answered once, with null on cancel or failure, and cleared
     * after answering.
     */
    private ValueCallback<Uri[]> chooserCallback;
    private WebChromeClient.FileChooserParams chooserParams;
    /**
     * Content URI given to the camera app for the current capture; onActivityResult maps its last
     * segment back to cache/camera to check that a photo was written.
     */
    private Uri captureUri;
    /**
     * Page media request waiting on the system permission dialog; only one is kept, and an older
     * one is denied when replaced.
     */
    private PermissionRequest webPermission;
    /**
     * Set when the file chooser was held back for a camera permission prompt, so the permission
     * result can resume it.
     */
    private boolean waitingChooserCamera = false;
    private LinearLayout bottom;
    private LinearLayout rootChrome;
    private Button homeButton;
    private Button toolsButton;
    private Button audioButton;
    private Button bookButton;
    private Button tableButton;
    private boolean darkChrome = false;


    private static final String AUTH_SCHEME = "bananatools";
    private static final String AUTH_HOST = "auth";
    private static final String AUTH_PREFS = "banana-mobile-signin-v1";

    private void openSecureGoogleSignIn() {
        // 32 random bytes become a 43-character unpadded URL-safe string (32 × 4 / 3 rounded up),
        // the exact length receiveSignInLink later requires of state and verifier.
        byte[] state = new byte[32];
        new SecureRandom().nextBytes(state);
        String flow = Base64.encodeToString(state, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        String verifier = Base64.encodeToString(key, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        String challenge;
        // The challenge sent to the site is the URL-safe SHA-256 digest of the verifier; only this
        // hash leaves the device now, and the verifier itself is sent later in the exchange POST.
        try { challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8)), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); }
        catch (Exception e) { toast("Could not start secure Google sign-in."); return; }
        // Saved before the browser opens so the values outlive the activity while the user is
        // away; a new attempt overwrites the previous pair.
        getSharedPreferences(AUTH_PREFS, MODE_PRIVATE).edit().putString("pending_state", flow).putString("pending_verifier", verifier).apply();
        Uri url = Uri.parse(SITE + "/mobile-sign-in/?state=" + Uri.encode(flow) + "&challenge=" + Uri.encode(challenge));
        // Posted to the UI thread because this method is reached only from the JavaScript bridge
        // thread.
        runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                // BROWSABLE and NEW_TASK open the page in an external browser app rather than in
                // this WebView.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                toast("Sign in securely using Chrome, then return to BananaTools.");
            } catch (ActivityNotFoundException e) { toast("Install or enable Chrome to sign in securely."); }
        });
    }
    private void receiveSignInLink(Uri data) {
        if (data == null || !AUTH_SCHEME.equals(data.getScheme()) || !AUTH_HOST.equals(data.getHost())) return;
        String flow = data.getQueryParameter("state");
        String code = data.getQueryParameter("code");
        String saved = getSharedPreferences(AUTH_PREFS, MODE_PRIVATE).getString("pending_state", "");
        String verifier = getSharedPreferences(AUTH_PREFS, MODE_PRIVATE).getString("pending_verifier", "");
        // Accepted only when state and code are both 43-character URL-safe tokens, the state
        // equals the stored pending value and a stored verifier exists; reusing a link after
        // success fails here because the pending values were removed.
        if (flow == null || code == null || !flow.matches("[A-Za-z0-9_-]{43}") || !code.matches("[A-Za-z0-9_-]{43}") || !flow.equals(saved) || !verifier.matches("[A-Za-z0-9_-]{43}")) { toast("The Google sign-in link is invalid or expired. Try again."); return; }
        // Network I/O runs on a new thread; only cookie handling returns to the UI thread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(SITE + "/api/auth/mobile/exchange").openConnection();
                connection.setRequestMethod("POST"); connection.setConnectTimeout(8000); connection.setReadTimeout(10000); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json"); connection.setRequestProperty("Accept", "application/json");
                // JSONObject escapes the three values into the JSON body of the POST.
                byte[] body = new JSONObject().put("state", flow).put("code", code).put("verifier", verifier).toString().getBytes(StandardCharsets.UTF_8);
                connection.getOutputStream().write(body);
                int status = connection.getResponseCode();
                String cookie = connection.getHeaderField("Set-Cookie");
                // Only a 200 reply whose Set-Cookie is the __Host- session cookie with Path=/,
                // Secure and HttpOnly attributes is installed; any other reply leaves the pending
                // values in place.
                if (status == 200 && cookie != null && cookie.startsWith("__Host-giri_session=")) {
                    if (cookie.contains("; Path=/") && cookie.contains("; Secure") && cookie.contains("; HttpOnly")) {
                        // The cookie is written for the site root on the UI thread; the callback
                        // reports whether the WebView cookie store accepted it.
                        runOnUiThread(() -> CookieManager.getInstance().setCookie(SITE + "/", cookie, accepted -> {
                            if (!Boolean.TRUE.equals(accepted)) { toast("Could not save secure sign-in. Please retry."); return; }
                            // flush persists the cookie before the pending values are erased, and
                            // the page is then told through the banana-auth-ready window event.
                            CookieManager.getInstance().flush();
                            getSharedPreferences(AUTH_PREFS, MODE_PRIVATE).edit().remove("pending_state").remove("pending_verifier").apply();
                            if (web != null) web.evaluateJavascript("(function(){window.dispatchEvent(new Event('banana-auth-ready'))})()", null);
                            toast("Google sign-in complete. Your chapter is ready.");
                        }));
                    } else toast("Invalid secure sign-in cookie. Please retry.");
                } else toast("Google sign-in transfer failed. Try again in Chrome.");
            } catch (Exception e) { toast("Could not complete secure Google sign-in. Check internet connection."); }
            finally { if (connection != null) connection.disconnect(); }
        }).start();
    }
    /**
     * Handles an auth link delivered to an instance that is already running; setIntent keeps
     * getIntent in step with the latest intent.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if (intent != null) receiveSignInLink(intent.getData()); }
    /**
     * Order matters: buildScreen creates the WebView, configureWebView then attaches settings,
     * clients and the bridge, and only after that is the site loaded and a cold-start auth link
     * handled.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(Color.rgb(250, 250, 248));
        getWindow().setNavigationBarColor(Color.rgb(250, 250, 248));
        // Light-bar flags give dark status and navigation icons on the light background;
        // applyChromeTheme later swaps them.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        buildScreen();
        configureWebView();
        web.loadUrl(SITE + "/");
        if (getIntent() != null) receiveSignInLink(getIntent().getData());
    }

    /**
     * Converts density-independent pixels to pixels; for example, dp(46) at density 2.75 is 126.5,
     * which rounds to 127.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Each button has width 0 and weight 1, so the five share the bar width equally at 46dp tall.
     */
    private Button navButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(11f);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(Color.rgb(52, 74, 68));
        button.setBackground(rounded(Color.rgb(239, 246, 240), 12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(46), 1f);
        params.setMargins(dp(3), dp(4), dp(3), dp(4));
        button.setLayoutParams(params);
        return button;
    }

    private void buildScreen() {
        LinearLayout root = new LinearLayout(this);
        rootChrome = root;
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(250, 250, 248));
        // From API 35 apps draw edge to edge, so the root pads itself by the status bar,
        // navigation bar and cutout insets and consumes them so children are not padded twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
                view.setPadding(0, Math.max(0, bars.top), 0, Math.max(0, bars.bottom));
                return WindowInsets.CONSUMED;
            });
            root.requestApplyInsets();
        }

        web = new WebView(this);
        // Height 0 with weight 1 lets the WebView fill all the space above the 60dp bar.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        bottom = new LinearLayout(this);
        bottom.setPadding(dp(5), dp(3), dp(5), dp(5));
        bottom.setBackgroundColor(Color.rgb(250, 250, 248));

        homeButton = navButton("Home");
        toolsButton = navButton("Tools");
        audioButton = navButton("Audio");
        bookButton = navButton("Camera");
        tableButton = navButton("Table");
        bottom.addView(homeButton);
        bottom.addView(toolsButton);
        bottom.addView(audioButton);
        bottom.addView(bookButton);
        bottom.addView(tableButton);
        root.addView(bottom, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(60)));

        // Home and Tools both load the site root; the other three buttons open fixed tool pages.
        homeButton.setOnClickListener(v -> web.loadUrl(SITE + "/"));
        toolsButton.setOnClickListener(v -> web.loadUrl(SITE + "/"));
        audioButton.setOnClickListener(v -> web.loadUrl(SITE + "/audio-editor/"));
        bookButton.setOnClickListener(v -> web.loadUrl(SITE + "/book-to-editable-word/"));
        tableButton.setOnClickListener(v -> web.loadUrl(SITE + "/photo-to-editable-word/"));
        setContentView(root);
    }

    /**
     * Repaints the root, the bar and every nav button from one palette chosen by the flag; reached
     * through setChromeTheme whenever the page's data-banana-theme attribute changes.
     */
    private void applyChromeTheme(boolean dark) {
        darkChrome = dark;
        int background = dark ? Color.rgb(13, 19, 32) : Color.rgb(250, 250, 248);
        int chrome = dark ? Color.rgb(19, 30, 46) : Color.rgb(250, 250, 248);
        int button = dark ? Color.rgb(37, 55, 78) : Color.rgb(239, 246, 240);
        int text = dark ? Color.rgb(224, 237, 252) : Color.rgb(39, 82, 60);
        if (rootChrome != null) rootChrome.setBackgroundColor(background);
        if (bottom != null) bottom.setBackgroundColor(chrome);
        for (Button item : new Button[]{homeButton, toolsButton, audioButton, bookButton, tableButton}) {
            if (item != null) { item.setBackground(rounded(button, 11)); item.setTextColor(text); }
        }
        // The bars take the background colour (drawn below API 35; from 35 the padded root shows
        // through). In dark mode the flags drop to 0, clearing the light-bar bits so the system
        // icons turn light.
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        int flags = !dark ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    private boolean trusted(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && (HOST.equalsIgnoreCase(uri.getHost()) || ("www." + HOST).equalsIgnoreCase(uri.getHost()));
    }
    /**
     * Hands a non-site link to another app, but only for the https, mailto, tel and upi schemes,
     * compared case-sensitively; anything else just shows a toast.
     */
    private void outside(Uri uri) {
        if (uri == null) return;
        if (!"https".equals(uri.getScheme()) && !"mailto".equals(uri.getScheme()) && !"tel".equals(uri.getScheme()) && !"upi".equals(uri.getScheme())) { toast("Unsupported link."); return; }
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException e) { toast("No app available to open this link."); }
    }
    /**
     * Posts to the UI thread so it can be called from the bridge and network threads.
     */
    private void toast(String message) { runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show()); }

    private void configureWebView() {
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Local file URLs are refused while content URLs remain loadable.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        // Mixed content is never loaded on the https site, and script alone cannot open popup
        // windows.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Cookies are accepted only for first-party requests; the session cookie from
        // receiveSignInLink lives in this same store.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Registers the bridge under the name GiriAndroid, which the injected scripts below call.
        web.addJavascriptInterface(new DocumentBridge(), "GiriAndroid");

        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String address) {
                super.onPageFinished(view, address);
                // Scripts are injected only into pages on the site's own host.
                if (!trusted(Uri.parse(address))) return;
                // Pushes the current theme at once, then watches data-banana-theme with a
                // MutationObserver; the window flag stops a second observer if onPageFinished
                // fires again for the same document.
                view.evaluateJavascript("(function(){try{const set=()=>GiriAndroid.setChromeTheme(document.documentElement.dataset.bananaTheme==='dark');set();if(!window.__bananaChromeObserver){window.__bananaChromeObserver=new MutationObserver(set);window.__bananaChromeObserver.observe(document.documentElement,{attributes:true,attributeFilter:['data-banana-theme']})}}catch(e){}})()",null);
                // Appends the site's native helper script once per document, guarded by a window
                // flag for the same reason.
                view.evaluateJavascript("(function(){if(window.__bananaNativeScriptAdded)return;window.__bananaNativeScriptAdded=true;const s=document.createElement('script');s.src='/assets/bananatools-native.js?v=2';document.head.appendChild(s)})()",null);
            }
            // Returning false lets the WebView load site URLs itself; every other URL is blocked,
            // and only top-level navigations go to outside, so off-site frame loads are dropped
            // silently.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (trusted(uri)) return false;
                if (request.isForMainFrame()) outside(uri);
                return true;
            }
            // Any certificate error cancels the load; no path proceeds past it.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
                toast("A secure connection could not be established.");
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            // Media requests are handled on the UI thread: off-site origins and requests for
            // anything other than camera or microphone are denied.
            @Override public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> {
                    if (!trusted(request.getOrigin())) { request.deny(); return; }
                    boolean video = false, audio = false;
                    for (String r : request.getResources()) {
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) video = true;
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) audio = true;
                    }
                    if (!video && !audio) { request.deny(); return; }
                    List<String> missing = new ArrayList<>();
                    List<String> grant = new ArrayList<>();
                    // Each wanted resource is granted at once if the app already holds the
                    // matching runtime permission; otherwise that permission is queued for a
                    // prompt.
                    if (video) if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) grant.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE); else missing.add(Manifest.permission.CAMERA);
                    if (audio) if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) grant.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE); else missing.add(Manifest.permission.RECORD_AUDIO);
                    if (missing.isEmpty()) { request.grant(grant.toArray(new String[0])); return; }
                    // Only one page request can wait on the dialog, so an earlier pending one is
                    // denied before this one replaces it.
                    if (webPermission != null) webPermission.deny();
                    webPermission = request;
                    // An audio-only request uses AUDIO_PERMISSION, so its denial toast names the
                    // microphone; video, alone or with audio, uses CAMERA_PERMISSION.
                    requestPermissions(missing.toArray(new String[0]), audio && !video ? AUDIO_PERMISSION : CAMERA_PERMISSION);
                });
            }
            // A page may open a new chooser before the last one was answered; the old callback
            // gets null so it is not left pending, and returning true tells the WebView this app
            // will answer the new one.
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (chooserCallback != null) chooserCallback.onReceiveValue(null);
                chooserCallback = callback;
                chooserParams = params;
                // For a capture input without camera permission, the chooser waits for the
                // permission result and resumes from onRequestPermissionsResult.
                if (params.isCaptureEnabled() && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { waitingChooserCamera = true; requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION); }
                else launchFileChooser();
                return true;
            }
        });
        // Blob URLs exist only inside the page, so page script fetches the blob, reads it as a
        // data URL and keeps the part after the comma (the base64 body). It then passes that body
        // to saveBase64 under a fixed name from that method's allowed list.
        web.setDownloadListener((address, agent, disposition, mime, length) -> {
            if (address != null && address.startsWith("blob:")) {
                String quoted = JSONObject.quote(address);
                web.evaluateJavascript("(async()=>{try{const r=await fetch(" + quoted + ");const b=await r.blob();const f=new FileReader();f.onload=()=>{const d=String(f.result).split(',')[1];GiriAndroid.saveBase64(d,'giri-tools-document.docx','application/vnd.openxmlformats-officedocument.wordprocessingml.document')};f.readAsDataURL(b)}catch(e){}})()",null);
            } else if (address != null && trusted(Uri.parse(address))) {
                // A site download link is opened in another app through outside; links from other
                // hosts fall through and nothing happens.
                outside(Uri.parse(address));
            }
        });
    }

    /**
     * Builds the picker for chooserCallback; if the callback was already answered, it does
     * nothing.
     */
    private void launchFileChooser() {
        if (chooserCallback == null) return;
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        String mime = "*/*";
        if (chooserParams != null && chooserParams.getAcceptTypes() != null) {
            for (String t : chooserParams.getAcceptTypes()) {
                if (t != null && t.contains("audio")) { mime = "audio/*"; break; }
                if (t != null && t.contains("image")) mime = "image/*";
            }
        }
        pick.setType(mime);
        boolean audioOnly = "audio/*".equals(mime);
        // Multiple selection is allowed only when the page input asks for it.
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, chooserParams != null && chooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        boolean capture = chooserParams != null && chooserParams.isCaptureEnabled();
        Intent camera = null;
        // A camera option is offered only when the app already holds camera permission and the
        // picker is not audio-only.
        if (!audioOnly && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                File dir = new File(getCacheDir(), "camera");
                // Photos go into cache/camera under a millisecond timestamp name; createNewFile
                // fails on a name clash, which drops the camera option instead of reusing a file.
                if (!dir.exists() && !dir.mkdirs()) throw new IOException("Unable to create camera cache");
                File file = new File(dir, "capture_" + System.currentTimeMillis() + ".jpg");
                if (!file.createNewFile()) throw new IOException("Unable to create photo file");
                // The URI names the file under the package's .camera authority, and the clip data
                // plus the read and write grant flags pass access to the camera app.
                captureUri = new Uri.Builder().scheme("content").authority(getPackageName() + ".camera").appendPath(file.getName()).build();
                camera.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                camera.setClipData(ClipData.newUri(getContentResolver(), "Giri Scan camera", captureUri));
                camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (IOException e) { camera = null; captureUri = null; }
        }
        try {
            // A capture input with a usable camera goes straight to the camera; otherwise the
            // document picker opens, titled by single or multiple mode, with the camera added as
            // an extra choice when available.
            if (capture && camera != null) {
                startActivityForResult(camera, PICK_FILE);
            } else {
                Intent chooser = Intent.createChooser(pick, chooserParams != null && chooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE ? "Choose book page photos" : "Choose or take a photo");
                if (camera != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
                startActivityForResult(chooser, PICK_FILE);
            }
        } catch (Exception e) {
            // If no activity can be started, the page still gets its null answer so the input does
            // not hang.
            if (chooserCallback != null) chooserCallback.onReceiveValue(null);
            chooserCallback = null;
            toast("Cannot open camera or gallery.");
        }
    }

    /**
     * Delivers a banana-voice-instructions event with text and error fields; JSONObject.quote
     * turns both into JavaScript string literals, and null becomes an empty string.
     */
    private void dispatchVoiceInstruction(String text, String error) {
        String script = "window.dispatchEvent(new CustomEvent('banana-voice-instructions',{detail:{text:"
                + JSONObject.quote(text == null ? "" : text) + ",error:" + JSONObject.quote(error == null ? "" : error)
                + "}}));";
        runOnUiThread(() -> {
            // The script runs only while the WebView is on the site, so a transcript is never sent
            // to another page.
            if (web != null && web.getUrl() != null && web.getUrl().startsWith(SITE + "/")) {
                web.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Reached from the bridge thread, so all work is posted to the UI thread; failures are
     * reported to the page through the same event rather than thrown.
     */
    private void openVoiceInstructions(String language) {
        runOnUiThread(() -> {
            try {
                if (web == null || web.getUrl() == null || !web.getUrl().startsWith(SITE + "/")) {
                    dispatchVoiceInstruction("", "Voice dictation is available on the Chapter Answers page.");
                    return;
                }
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // Only en-IN, hi-IN and ml-IN pass; any other value, for example ta-IN or null,
                // falls back to en-IN.
                String requestedLanguage = language != null && language.matches("(en|hi|ml)-IN")
                        ? language
                        : "en-IN";
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, requestedLanguage);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, requestedLanguage);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak your answer preparation instructions");
                // Asks for a single best transcript, which onActivityResult reads as the first
                // result.
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                startActivityForResult(intent, VOICE_INSTRUCTION_RESULT);
            } catch (ActivityNotFoundException e) {
                dispatchVoiceInstruction("", "No Android voice recognition service is available. Type your instructions instead.");
            } catch (Exception e) {
                dispatchVoiceInstruction("", "Unable to start Android voice recognition. Type the instructions instead.");
            }
        });
    }

    /**
     * Handles both speech results and file chooser results, told apart by request code.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == VOICE_INSTRUCTION_RESULT) {
            String transcript = "";
            String error = "";
            if (result == RESULT_OK && data != null) {
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results != null && !results.isEmpty()) transcript = results.get(0);
            }
            // An empty transcript always carries an error, whether the user cancelled or nothing
            // was recognized.
            if (transcript.isEmpty()) error = "Voice input cancelled or no words were recognized.";
            dispatchVoiceInstruction(transcript, error);
            return;
        }
        // Chooser results that arrive after the callback was already answered, for example by a
        // newer chooser, are ignored.
        if (request != PICK_FILE || chooserCallback == null) return;
        Uri[] items = null;
        // Picked items are taken in this order: clip data for multiple picks, then the single data
        // URI, then the camera photo when no picker data came back.
        if (result == RESULT_OK && data != null && data.getClipData() != null) {
            ClipData clip = data.getClipData();
            items = new Uri[clip.getItemCount()];
            for (int i = 0; i < clip.getItemCount(); i++) items[i] = clip.getItemAt(i).getUri();
        } else if (result == RESULT_OK && data != null && data.getData() != null) items = new Uri[]{data.getData()};
        else if (result == RESULT_OK && captureUri != null) {
            try {
                // With no data URI returned, success is judged by the cache file behind captureUri
                // existing and being non-empty.
                File file = new File(new File(getCacheDir(), "camera"), captureUri.getLastPathSegment());
                if (file.exists() && file.length() > 0) items = new Uri[]{captureUri};
            } catch (Exception ignored) { items = null; }
        }
        // The callback is answered once, with null on cancel, and all chooser state is reset for
        // the next request.
        chooserCallback.onReceiveValue(items);
        chooserCallback = null;
        chooserParams = null;
        captureUri = null;
    }

    /**
     * Resolves both a waiting page media request and a waiting camera chooser from one permission
     * result.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        if (request != CAMERA_PERMISSION && request != AUDIO_PERMISSION) return;
        // ok needs at least one result and every result granted; an empty grants array, as
        // delivered when the prompt is interrupted, counts as denial.
        boolean ok = grants.length > 0;
        for (int grant : grants) ok = ok && grant == PackageManager.PERMISSION_GRANTED;
        if (webPermission != null) {
            if (ok) {
                List<String> grant = new ArrayList<>();
                // Permissions are checked again per resource, so the page gets exactly the
                // requested resources the app now holds.
                for (String resource : webPermission.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) grant.add(resource);
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) grant.add(resource);
                }
                if (grant.isEmpty()) webPermission.deny(); else webPermission.grant(grant.toArray(new String[0]));
            }
            else webPermission.deny();
            webPermission = null;
        }
        // The chooser resumes after a camera result even when it was denied; launchFileChooser
        // then leaves out the camera option.
        if (request == CAMERA_PERMISSION && waitingChooserCamera) { waitingChooserCamera = false; launchFileChooser(); }
        if (!ok) toast(request == AUDIO_PERMISSION ? "Microphone permission denied." : "Camera permission denied. You can still choose existing photos.");
    }

    /**
     * Back walks WebView history except on home-like paths (empty, /, /index.html or anything
     * starting with /app), where two presses within 2000 ms are needed to close the activity.
     */
    @Override public void onBackPressed() {
        String current = web != null ? web.getUrl() : null;
        String path;
        try {
            // A missing URL, or one with no path, is treated as home.
            path = current == null ? "" : Uri.parse(current).getPath();
            if (path == null) path = "";
        } catch (Exception e) {
            path = "";
        }
        boolean atAppHome = path.isEmpty() || "/".equals(path) || "/index.html".equals(path) || path.startsWith("/app");
        if (web != null && web.canGoBack() && !atAppHome) {
            web.goBack();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // The first press records the time and shows a hint; a second press less than 2 seconds
        // later finishes the activity.
        if (now - lastBackPressMs < 2000L) finish();
        else {
            lastBackPressMs = now;
            toast("Press back again to exit BananaTools");
        }
    }
    /**
     * elapsedRealtime of the last back press that did not navigate; 0 means none yet.
     */
    private long lastBackPressMs = 0L;
    /**
     * Pending page requests are answered before the WebView is torn down, and the WebView is
     * blanked before destroy.
     */
    @Override protected void onDestroy() {
        if (webPermission != null) { webPermission.deny(); webPermission = null; }
        if (chooserCallback != null) { chooserCallback.onReceiveValue(null); chooserCallback = null; }
        web.stopLoading();
        web.loadUrl("about:blank");
        web.destroy();
        super.onDestroy();
    }

    public final class DocumentBridge {
        /**
         * Current download session; activeToken is null when none is open.
         */
        private String activeToken = null;
        private File activeFile = null;
        private long expectedBytes = 0;
        private long writtenBytes = 0;
        private String downloadName = null;
        private String downloadMime = null;

        @JavascriptInterface public void openExternalSignIn() {
            openSecureGoogleSignIn();
        }

        @JavascriptInterface public void startVoiceInstructions(String language) {
            openVoiceInstructions(language);
        }

        @JavascriptInterface public void startSpeechRecognition() {
            openVoiceInstructions("en-IN");
        }

        @JavascriptInterface public String getAppVersion() {
            // Fixed version string reported to the page.
            return "2.7";
        }

        @JavascriptInterface public void setChromeTheme(boolean dark) {
            runOnUiThread(() -> applyChromeTheme(dark));
        }

        /**
         * Names must start with a letter or digit, have 1 to 91 characters drawn from letters,
         * digits, dot, underscore, space and hyphen, and end in a listed extension; 'a/b.pdf'
         * fails on the slash and '.x.pdf' on the leading dot.
         */
        private boolean allowedName(String name) {
            if (name == null || !name.matches("[A-Za-z0-9][A-Za-z0-9._ -]{0,90}")) return false;
            String lower = name.toLowerCase(Locale.ROOT);
            return lower.endsWith(".wav") || lower.endsWith(".mp3") || lower.endsWith(".m4a") || lower.endsWith(".ogg") || lower.endsWith(".flac") || lower.endsWith(".pdf") || lower.endsWith(".docx") || lower.endsWith(".xlsx") || lower.endsWith(".csv") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".webp") || lower.endsWith(".zip") || lower.endsWith(".mp4") || lower.endsWith(".txt") || lower.endsWith(".aac") || lower.endsWith(".webm");
        }
        /**
         * Maps the extension to a MIME type using the same list as allowedName; .txt, the only
         * allowed extension not matched above, gets text/plain.
         */
        private String mimeFor(String name) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".wav")) return "audio/wav";
            if (lower.endsWith(".mp3")) return "audio/mpeg";
            if (lower.endsWith(".m4a")) return "audio/mp4";
            if (lower.endsWith(".ogg")) return "audio/ogg";
            if (lower.endsWith(".flac")) return "audio/flac";
            if (lower.endsWith(".pdf")) return "application/pdf";
            if (lower.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            if (lower.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            if (lower.endsWith(".csv")) return "text/csv";
            if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
            if (lower.endsWith(".png")) return "image/png";
            if (lower.endsWith(".webp")) return "image/webp";
            if (lower.endsWith(".zip")) return "application/zip";
            if (lower.endsWith(".mp4")) return "video/mp4";
            if (lower.endsWith(".aac")) return "audio/aac";
            if (lower.endsWith(".webm")) return "video/webm";
            return "text/plain";
        }
        /**
         * Deletes any partial temp file and resets every field, so a stale token no longer
         * matches.
         */
        private void clearSession() {
            if (activeFile != null) activeFile.delete();
            activeFile = null;
            activeToken = null;
            writtenBytes = 0;
            expectedBytes = 0;
            downloadName = null;
            downloadMime = null;
        }
        @JavascriptInterface public synchronized String beginDownload(String name, String mime, long bytes) {
            // Size must be from 1 byte to 125 MiB (131,072,000 bytes); starting a new download
            // discards any session already open, and the stored type comes from mimeFor on the
            // name.
            if (!allowedName(name) || bytes < 1 || bytes > 125 * 1024 * 1024) return "";
            clearSession();
            try {
                // Files are streamed chunk-by-chunk to cache, so the full document is never
                // decoded into one Java byte array.
                File file = File.createTempFile("banana-download-", ".part", getCacheDir());
                byte[] random = new byte[20];
                new SecureRandom().nextBytes(random);
                // 20 random bytes give a 28-character URL-safe token with one '=' pad, which every
                // later call must present.
                activeToken = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP);
                activeFile = file;
                expectedBytes = bytes;
                writtenBytes = 0;
                downloadName = name;
                downloadMime = mimeFor(name);
                return activeToken;
            } catch (IOException e) {
                clearSession();
                return "";
            }
        }
        @JavascriptInterface public synchronized boolean appendDownload(String token, String base64) {
            // Each chunk is at most 220,000 base64 characters, about 165,000 bytes; a wrong token
            // or oversized chunk returns false without closing the session.
            if (activeToken == null || !activeToken.equals(token) || base64 == null || base64.length() > 220_000) return false;
            try {
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                // Empty chunks and chunks that would pass the declared size are refused, so
                // writtenBytes never exceeds expectedBytes.
                if (bytes.length < 1 || writtenBytes + bytes.length > expectedBytes) return false;
                // The file is opened in append mode for each chunk, so chunks land in call order.
                try (FileOutputStream output = new FileOutputStream(activeFile, true)) { output.write(bytes); }
                writtenBytes += bytes.length;
                return true;
            } catch (Exception e) {
                // A decode or write error discards the whole session, so the page must start again
                // with beginDownload.
                clearSession();
                return false;
            }
        }
        @JavascriptInterface public synchronized boolean finishDownload(String token) {
            // Publishing requires the written count to equal the declared size exactly; a short
            // file returns false and keeps the session open for more chunks.
            if (activeToken == null || !activeToken.equals(token) || writtenBytes != expectedBytes) return false;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, downloadName);
                values.put(MediaStore.Downloads.MIME_TYPE, downloadMime);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/BananaTools");
                // IS_PENDING 1 keeps the new Downloads/BananaTools entry hidden from other apps
                // until the copy ends and the flag is set back to 0.
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("Cannot create download");
                boolean copied = false;
                try {
                    try (FileInputStream input = new FileInputStream(activeFile); OutputStream output = getContentResolver().openOutputStream(uri)) {
                        if (output == null) throw new IOException("Cannot write download");
                        // Copies the temp file in 64 KiB blocks, so even a 125 MiB file never sits
                        // in memory at once.
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                        output.flush();
                        copied = true;
                    }
                } catch (Throwable error) {
                    // A fully copied entry is published; an incomplete one is removed.
                    if (copied) {
                        ContentValues pending = new ContentValues();
                        pending.put(MediaStore.Downloads.IS_PENDING, 0);
                        getContentResolver().update(uri, pending, null, null);
                    } else {
                        getContentResolver().delete(uri, null, null);
                    }
                    throw error;
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.Downloads.IS_PENDING, 0);
                getContentResolver().update(uri, done, null, null);
                toast("Saved to Downloads / BananaTools: " + downloadName);
                return true;
            } catch (Exception e) {
                toast("Unable to save file in Downloads.");
                return false;
            } finally {
                // Whether the save succeeds or fails, the session ends and its temp file is
                // deleted.
                clearSession();
            }
        }
        @JavascriptInterface public synchronized void cancelDownload(String token) {
            // Only the matching token can cancel, so a stale page call cannot end a newer session.
            if (activeToken != null && activeToken.equals(token)) clearSession();
        }
        /**
         * One-shot save for small generated documents: only six fixed names pass, and the whole
         * payload is decoded in memory.
         */
        @JavascriptInterface public void saveBase64(String base64, String name, String mime) {
            // 8,000,000 base64 characters decode to at most 6,000,000 bytes, matching the size
            // check below, which also rejects anything under 200 bytes.
            if (base64 == null || base64.length() > 8_000_000) { toast("Document is too large."); return; }
            String clean = name == null ? "" : name.trim();
            if (!clean.equals("giri-tools-editable-table.docx") && !clean.equals("giri-tools-editable-table.xlsx") && !clean.equals("giri-tools-editable-table.csv") && !clean.equals("giri-tools-book-pages.docx") && !clean.equals("giri-tools-document.docx") && !clean.equals("bananatools-edited-audio.wav")) { toast("Unsupported download name."); return; }
            try {
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                if (bytes.length < 200 || bytes.length > 6_000_000) throw new IOException("Invalid document size");
                // The MIME type follows the suffix, with text/csv as the remaining case.
                String saveMime = clean.endsWith(".wav") ? "audio/wav" : clean.endsWith(".docx") ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document" : clean.endsWith(".xlsx") ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" : "text/csv";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, clean);
                values.put(MediaStore.Downloads.MIME_TYPE, saveMime);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/BananaTools");
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                // Inserted as pending and published only after the write, as in finishDownload.
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("Unable to create download");
                boolean written = false;
                try {
                    try (OutputStream output = getContentResolver().openOutputStream(uri)) {
                        if (output == null) throw new IOException("Download stream unavailable");
                        output.write(bytes); output.flush();
                        written = true;
                    }
                } catch (Throwable error) {
                    // A fully written entry is published; an incomplete one is removed.
                    if (written) {
                        ContentValues pending = new ContentValues(); pending.put(MediaStore.Downloads.IS_PENDING, 0); getContentResolver().update(uri, pending, null, null);
                    } else {
                        getContentResolver().delete(uri, null, null);
                    }
                    throw error;
                }
                ContentValues done = new ContentValues(); done.put(MediaStore.Downloads.IS_PENDING, 0); getContentResolver().update(uri, done, null, null);
                toast("Saved in Downloads / BananaTools: " + clean);
            } catch (Exception e) { toast("Unable to save document. Try using the website."); }
        }
    }
}
