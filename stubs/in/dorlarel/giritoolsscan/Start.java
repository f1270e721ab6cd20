package in.dorlarel.giritoolsscan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric, standing in for the Android host, opens MainActivity from the
 * manifest's launcher intent (or, with -Dlink=bananatools://auth?..., from that link as a VIEW
 * intent) and prints what the screen shows: the URL the WebView loaded, the bar's labels and
 * toasts. With -Dsignin it also runs Google sign-in as the page would, through
 * SignInSiteStandIn, and prints the session cookie. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private int toastsShown = 0;

    @Test public void start() throws Exception {
        String link = System.getProperty("link");
        Intent intent = link == null || link.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("in.dorlarel.giritoolsscan")
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        System.out.println("Intent: " + intent);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        LinearLayout root = (LinearLayout) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) root.getChildAt(0);
        LinearLayout bar = (LinearLayout) root.getChildAt(1);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++) labels.append(" [").append(((Button) bar.getChildAt(i)).getText()).append(']');
        System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Bar:" + labels);
        show(2);
        if (System.getProperty("signin") == null) return;

        SignInSiteStandIn site = SignInSiteStandIn.start();
        try {
            MainActivity.DocumentBridge bridge = (MainActivity.DocumentBridge) shadowOf(web).getJavascriptInterface("GiriAndroid");
            bridge.openExternalSignIn();
            show(1);
            Intent browser = shadowOf(controller.get()).getNextStartedActivity();
            System.out.println("Browser opened: " + browser.getDataString());
            String back = SignInSiteStandIn.browse(browser.getDataString());
            System.out.println("Site sent back: " + back);
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
            show(3);
            System.out.println("Cookie for https://webapp.example/: " + CookieManager.getInstance().getCookie("https://webapp.example/"));
            System.out.println("Page was told: " + shadowOf(web).getLastEvaluatedJavascript());
        } finally { site.stop(); }
    }

    /** Lets the main thread run for the given seconds and prints each new toast. */
    private void show(int seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.shownToastCount() > toastsShown) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            toastsShown = ShadowToast.shownToastCount();
        }
    }
}
