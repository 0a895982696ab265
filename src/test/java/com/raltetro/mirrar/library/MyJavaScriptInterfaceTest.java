/*
 * Feeds page messages as JSON strings to MyJavaScriptInterface.boundMethod and checks which
 * listener callbacks follow. The tests cover the welcome-screen gate, the mapping from event to
 * callback, where the product code comes from, error handling and sharing an image. The proxy
 * listener records each call into calls and keeps its argument in lastArgument for tests that need
 * the object itself.
 */
package com.raltetro.mirrar.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyJavaScriptInterfaceTest {
    private final List<String> calls = new ArrayList<>();
    private Object lastArgument;
    private final MyMirrarListener listener = (MyMirrarListener) Proxy.newProxyInstance(
            MyMirrarListener.class.getClassLoader(), new Class<?>[]{MyMirrarListener.class}, (proxy, method, args) -> {
                lastArgument = args == null ? null : args[0];
                // No-argument callbacks are recorded bare, so onSdkLoaded appears without
                // brackets.
                calls.add(method.getName() + (args == null ? "" : "(" + args[0] + ")"));
                return null;
            });
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final MyJavaScriptInterface bridge = new MyJavaScriptInterface(activity, listener);

    /**
     * Sends messages in order, one call each, as the injected page script would.
     */
    private void post(String... messages) throws JSONException {
        for (String message : messages) {
            bridge.boundMethod(message);
        }
    }

    @Test
    public void eventsReachTheListenerOnlyAfterTheWelcomeScreen() throws JSONException {
        // The first cart event is dropped because it comes before the welcome event, whose
        // mixed-case name is still accepted.
        post("{\"event\":\"cart\",\"productCode\":\"early\"}", "{\"event\":\"Welcome-Screen-Hidden\"}");
        String[] events = {"image-captured", "jewellery-selected", "mirrar-popup-closed", "mirrar-survey-open",
                "details", "click-on-details-button", "wishlist", "unwishlist", "cart", "add-to-cart", "remove-cart",
                "Cart", "unknown"};
        for (String event : events) {
            post("{\"event\":\"" + event + "\",\"productCode\":\"P1\"}");
        }
        // Eleven of the thirteen events produce a callback, with details and
        // click-on-details-button both giving onClickDetails and cart and add-to-cart both giving
        // onClickCart; Cart and unknown produce nothing, so these names match only in exact case.
        assertEquals(Arrays.asList("onSdkLoaded", "onTakePhoto", "onJewellerySelect(P1)", "onSubmitReview",
                "onBackPressed", "onClickDetails(P1)", "onClickDetails(P1)", "onClickWhishlist(P1)",
                "onClickUnWhishlist(P1)", "onClickCart(P1)", "onClickCart(P1)", "onClickUnCart(P1)"), calls);
    }

    @Test
    public void topLevelProductCodeWinsOverDataAndEmptyWhenNeither() throws JSONException {
        post("{\"event\":\"welcome-screen-hidden\"}",
                "{\"event\":\"wishlist\",\"productCode\":\"TOP\",\"data\":{\"productCode\":\"DATA\"}}",
                "{\"event\":\"wishlist\",\"data\":{\"productCode\":\"DATA\"}}",
                "{\"event\":\"wishlist\",\"data\":{}}",
                "{\"event\":\"wishlist\"}");
        // Bare brackets mean the listener got an empty string rather than null, which would print
        // as (null); an empty data object counts as having no code.
        assertEquals(Arrays.asList("onSdkLoaded", "onClickWhishlist(TOP)", "onClickWhishlist(DATA)",
                "onClickWhishlist()", "onClickWhishlist()"), calls);
    }

    @Test
    public void malformedJsonIsThrownAndAMessageWithoutEventIsLogged() throws JSONException {
        // Unparsable input escapes boundMethod as JSONException, while a message lacking event is
        // only logged under the MyApp tag, even before the welcome event.
        assertThrows(JSONException.class, () -> bridge.boundMethod("not json"));
        post("{\"productCode\":\"P1\"}");
        assertTrue(calls.isEmpty());
        assertFalse(ShadowLog.getLogsForTag("MyApp").isEmpty());
    }

    @Test
    public void shareHandsOnTheBitmapSavesItAndStartsAChooser() throws JSONException {
        Bitmap image = Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The 2x3 red PNG is sent as a base64 data URL in the image field.
        post("{\"event\":\"welcome-screen-hidden\"}", "{\"event\":\"share\",\"image\":\"data:image/png;base64,"
                + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"}");

        Bitmap shared = (Bitmap) lastArgument;
        assertEquals(3, shared.getHeight());
        // Height 3 and a red bottom-right pixel at (1, 2) show the decoded bitmap keeps the
        // original size and colour.
        assertEquals(Color.RED, shared.getPixel(1, 2));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI lies under the external images collection, so the image was inserted into
        // MediaStore before the send intent was built.
        assertTrue(stream.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
    }
}
