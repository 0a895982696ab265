/*
 * Turns JSON event strings sent by page JavaScript into callbacks on a MyMirrarListener.
 * boundMethod parses the event name and treats welcome-screen-hidden specially by reporting the
 * SDK as loaded. After that it extracts a product code and dispatches the remaining events by
 * name. The share event decodes a Base64 image and hands it to shareImage, which notifies the
 * listener, saves the bitmap to MediaStore and opens a share chooser through the Activity.
 * isAppStarted is the only state carried between calls.
 */
package com.raltetro.mirrar.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge for page JavaScript; each call delivers one JSON-encoded event.
 */
public class MyJavaScriptInterface {
    private Context ctx;
    private Activity activity;
    private MyMirrarListener listener;
    /**
     * Gates every event callback except onSdkLoaded.
     */
    private boolean isAppStarted = false;

    /**
     * The listener may be null, since each callback checks it first, but the activity must not be,
     * because shareImage uses it for the content resolver and startActivity.
     */
    public MyJavaScriptInterface(Activity activity, MyMirrarListener listener) {
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * The annotation is what lets page JavaScript call this public method through the WebView
     * bridge.
     */
    @JavascriptInterface
    public void boundMethod(String jsonString) throws JSONException {

        Log.d("checkData", "boundMethod:1 "+jsonString);
        // Parsing sits outside the try, so malformed JSON reaches the caller as JSONException.
        JSONObject jsonObj = new JSONObject(jsonString);
        try {
            // A missing "event" key throws JSONException here, which the catch below logs, so no
            // callback fires.
            final String event = jsonObj.getString("event");

            if(event.equalsIgnoreCase("welcome-screen-hidden")){
                // Once set, this flag stays true; events before the first welcome-screen-hidden
                // are dropped.
                isAppStarted = true;
                if(listener != null){
                    listener.onSdkLoaded();
                }
            }

            // The welcome event also reaches this block, but no switch case matches it, so
            // onSdkLoaded is its only callback.
            if(isAppStarted && listener != null) {

                // A top-level productCode wins over data.productCode; an empty string is passed
                // when neither exists.
                String productCode = "";
                if(jsonObj.has("productCode")){
                    productCode = jsonObj.getString("productCode");
                } else if(jsonObj.has("data")) {
                    JSONObject data = jsonObj.getJSONObject("data");
                    if (data.has("productCode")) {
                        productCode = data.getString("productCode");
                    }
                }

                // Unlike the welcome check, these matches are case-sensitive; unknown events are
                // ignored.
                switch (event) {
                    case "image-captured":
                        listener.onTakePhoto();
                        break;
                    case "share":
                        // A share event without an "image" key throws here and is logged by the
                        // catch.
                        String imageString = jsonObj.getString("image");
                        // Only a PNG data-URL prefix is removed; the remainder must be plain
                        // Base64.
                        imageString = imageString.replace("data:image/png;base64,", "");
                        byte[] decodedBytes = Base64.decode(imageString, Base64.DEFAULT);
                        // BitmapFactory returns null rather than throwing when the bytes are not a
                        // decodable image.
                        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                        shareImage(decodedBitmap, "Welcome to MirrAR");
                        break;
                    case "jewellery-selected":
                        listener.onJewellerySelect(productCode);
                        break;
                    case "mirrar-popup-closed":
                        listener.onSubmitReview();
                        break;
                    case "mirrar-survey-open":
                        listener.onBackPressed();
                        break;
                    case "details":
                    case "click-on-details-button":
                        listener.onClickDetails(productCode);
                        break;
                    case "wishlist":
                        listener.onClickWhishlist(productCode);
                        break;
                    case "unwishlist":
                        listener.onClickUnWhishlist(productCode);
                        break;
                    case "cart":
                    case "add-to-cart":
                        listener.onClickCart(productCode);
                        break;
                    case "remove-cart":
                        listener.onClickUnCart(productCode);
                        break;
                }
            }
        } catch (Throwable t) {
            Log.e("MyApp", "Could not handle \"" + jsonString + "\"", t);
        }
    }

    /**
     * The listener gets the bitmap before it is saved to MediaStore and offered through a share
     * chooser.
     */
    void shareImage(Bitmap bitmap, String shareText) {
        if (listener != null) {
            listener.onClickShare(bitmap);
        }
        // The title is "IMG_" plus the current milliseconds, so repeated shares get distinct
        // titles; the returned string is the content URI of the new image.
        String bitmapPath = MediaStore.Images.Media.insertImage(
                activity.getContentResolver(),
                bitmap,
                "IMG_" + System.currentTimeMillis(),
                null
        );
        Uri bitmapUri = Uri.parse(bitmapPath);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Mirrar App");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        // EXTRA_STREAM carries the MediaStore URI, so the receiving app reads the saved image
        // instead of the in-memory bitmap.
        shareIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);

        // Wrapping the intent in a chooser makes the user pick the target app on every share.
        activity.startActivity(Intent.createChooser(shareIntent, "Share Image"));
    }
}
