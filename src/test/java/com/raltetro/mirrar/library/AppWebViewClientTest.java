/*
 * Checks AppWebViewClient under Robolectric: construction shows the loader views, and a finished
 * page hides them and injects the message bridge. WhatsApp links are diverted to an intent and the
 * listener, and other links are loaded by the client itself. Each test gets fresh fields, and the
 * listener proxy records calls into the shared list.
 */
package com.raltetro.mirrar.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppWebViewClientTest {
    private final List<String> calls = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final WebView webView = new WebView(activity);
    private final ProgressBar progressBar = new ProgressBar(activity);
    private final ImageView imageView = new ImageView(activity);

    private AppWebViewClient newClient() {
        // Records each callback as name(first argument); in these tests the client calls only
        // onClickWhatsapp.
        MyMirrarListener listener = (MyMirrarListener) Proxy.newProxyInstance(MyMirrarListener.class.getClassLoader(),
                new Class<?>[]{MyMirrarListener.class}, (proxy, method, args) -> calls.add(method.getName() + "(" + args[0] + ")"));
        return new AppWebViewClient(progressBar, activity, listener, imageView);
    }

    @Test
    public void pageLoadShowsTheLoaderThenHidesItAndInjectsTheBridge() {
        activity.setContentView(webView);
        // Hidden first, so the VISIBLE checks below prove the constructor itself shows both views.
        progressBar.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        AppWebViewClient client = newClient();
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(View.VISIBLE, imageView.getVisibility());

        client.onPageFinished(webView, "https://try-on.test/");
        // Hiding and injection are posted to the main looper, so nothing changes until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progressBar.getVisibility());
        assertEquals(View.GONE, imageView.getVisibility());
        // The injected listener forwards only same-origin window messages, stringified, to the
        // bridge.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("if (event.origin === window.location.origin) ButtonRecognizer.boundMethod(JSON.stringify(event.data))"));
    }

    @Test
    public void whatsappLinkStartsAViewAndHandsOnTheText() {
        AppWebViewClient client = newClient();
        String link = "https://api.whatsapp.com/send?text=https://img.test/a.png&app=1";
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());

        // With activity checking on, an intent that no activity resolves cannot start, as for the
        // whatsapp: scheme here; the listener must still receive the text.
        shadowOf(activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, "whatsapp://send?text=hello");
        assertEquals(Arrays.asList("onClickWhatsapp(https://img.test/a.png)", "onClickWhatsapp(hello)"), calls);
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void otherLinkLoadsInTheWebView() {
        // True is returned here too, because the client loads the link itself instead of leaving
        // it to the WebView.
        assertTrue(newClient().shouldOverrideUrlLoading(webView, "https://shop.test/rings"));
        assertEquals("https://shop.test/rings", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(calls.isEmpty());
    }
}
