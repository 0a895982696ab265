/*
 * Replays a page script against the library's WebView client and JavaScript bridge, wired the way
 * a host app would wire them, with no real page loaded. Both share one printing listener. After a
 * faked page-finished callback, each script line goes either to the bridge or to link handling,
 * and any started activity or newly loaded URL is printed after it.
 */
package com.raltetro.mirrar.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

/**
 * The embedding app's part, run under Robolectric: an Activity whose WebView is wired to the
 * library as the README says, fed the messages and links of the page named by -Dpage.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        ProgressBar progressBar = new ProgressBar(activity);
        ImageView imageView = new ImageView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.addView(progressBar);
        content.addView(imageView);
        content.addView(webView);
        activity.setContentView(content);

        // The app's listener prints each call with its argument.
        MyMirrarListener listener = (MyMirrarListener) Proxy.newProxyInstance(MyMirrarListener.class.getClassLoader(),
                new Class<?>[]{MyMirrarListener.class}, (proxy, method, args) -> {
                    // Callbacks without parameters, such as onSdkLoaded, arrive with null args and
                    // print as an empty pair of brackets.
                    Object argument = args == null ? "" : args[0];
                    if (argument instanceof Bitmap) {
                        argument = "bitmap " + ((Bitmap) argument).getWidth() + "x" + ((Bitmap) argument).getHeight();
                    }
                    System.out.println("listener: " + method.getName() + "(" + argument + ")");
                    return null;
                });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new AppWebViewClient(progressBar, activity, listener, imageView));
        // The name must stay ButtonRecognizer, since the script injected on page finish calls
        // ButtonRecognizer.boundMethod.
        webView.addJavascriptInterface(new MyJavaScriptInterface(activity, listener), "ButtonRecognizer");

        ShadowWebView shadowWebView = shadowOf(webView);
        WebViewClient client = shadowWebView.getWebViewClient();
        // Robolectric loads no page, so the finish callback is called by hand; idling the main
        // looper runs the posted work that hides the loader and loads the injected script.
        client.onPageFinished(webView, "https://try-on.test/");
        shadowOf(Looper.getMainLooper()).idle();
        String loaded = shadowWebView.getLastLoadedUrl();
        System.out.println("WebView loaded: " + loaded);
        System.out.println("progress bar shows: " + (progressBar.getVisibility() == View.VISIBLE)
                + ", image shows: " + (imageView.getVisibility() == View.VISIBLE));

        // Set after page setup, so the library's log lines during the replay print inline with the
        // output.
        ShadowLog.stream = System.out;
        MyJavaScriptInterface bridge = (MyJavaScriptInterface) shadowWebView.getJavascriptInterface("ButtonRecognizer");
        // The page property must be set, or Paths.get receives null; lines starting with "{" are
        // messages, "#" lines are skipped, and every other line, an empty one included, is handed
        // over as a link.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
            if (line.startsWith("{")) {
                bridge.boundMethod(line);
            } else if (!line.startsWith("#")) {
                System.out.println("page opens: " + line);
                client.shouldOverrideUrlLoading(webView, line);
            }
            // One started intent is taken from Robolectric's queue per line, so a second intent
            // from the same line is printed only after the next line.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) {
                Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("started chooser for " + shared.getAction() + " " + shared.getType()
                        + ", stream " + shared.getParcelableExtra(Intent.EXTRA_STREAM)
                        + ", text " + shared.getStringExtra(Intent.EXTRA_TEXT));
            } else if (started != null) {
                System.out.println("started " + started.getAction() + " " + started.getDataString());
            }
            // A link that is not diverted is loaded into the WebView by the client, which shows up
            // here as a changed last URL.
            if (!Objects.equals(loaded, shadowWebView.getLastLoadedUrl())) {
                loaded = shadowWebView.getLastLoadedUrl();
                System.out.println("WebView loaded: " + loaded);
            }
        }
    }
}
