/*
 * Shows a progress bar and an image while a page loads and hides both once it finishes, then
 * injects a script that forwards same-origin window messages to a ButtonRecognizer bridge.
 * Navigations to URLs containing "whatsapp" go to an external app through a view intent, and their
 * text parameter is passed to the listener. Every other URL loads in the same WebView.
 */
package com.raltetro.mirrar.library;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.net.URL;

public class AppWebViewClient extends WebViewClient {
    private ProgressBar progressBar;
    private Context context;
    private ImageView imageView;
    private MyMirrarListener mirrarListener;

    public AppWebViewClient(ProgressBar progressBar, Context context, MyMirrarListener mirrarListener, ImageView imageView) {
        this.progressBar = progressBar;
        this.context = context;
        this.mirrarListener = mirrarListener;
        this.imageView = imageView;

        // Nothing makes these visible again, so they cover only loading before the first
        // onPageFinished.
        progressBar.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Case-sensitive match anywhere in the URL, query included.
        if(url.contains("whatsapp")){

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            // If no app handles the intent, the exception is printed and the text extraction still
            // runs.
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                System.out.println(e);
            }

            // Extract the value of the "text" parameter, up to the next '&' or the end of the URL
            int index = url.indexOf("?text=");
            if(index < 0) index = url.indexOf("&text=");
            // For "x?text=abc&p=1" the start is just past "?text=", and the loop collects "abc".
            // With neither marker, index becomes the length, so the value stays empty. The value
            // is not URL-decoded.
            index = index < 0 ? url.length() : index + 6;
            String imageUrl = "";
            char ch;

            while(index < url.length()){
                ch = url.charAt(index);
                if(ch != '&')
                {
                    imageUrl = imageUrl + ch;
                    index++;
                }
                else{
                    break;
                }
            }

            if(mirrarListener != null){
                mirrarListener.onClickWhatsapp(imageUrl);
            }

        }
        else {
            view.loadUrl(url);
        }
        // Returning true stops the WebView from navigating itself, so other URLs load only through
        // the explicit loadUrl.
        return true;
    }

    /**
     * Returns null on IO failure, and decodeStream can also return null for data it cannot decode.
     */
    private Bitmap uriToBitmap(String selectedFileUri) {
        try {
            URL url = new URL(selectedFileUri);
            return BitmapFactory.decodeStream(url.openConnection().getInputStream());
        } catch(IOException e) {
            System.out.println(e);
        }
        return null;
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        super.onPageFinished(view, url);

        imageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        try {
            // Posting defers the script until the current callback has returned.
            view.post(new Runnable() {

                //Post JavaScript inject to webview to have communication from HTML to Android
                @Override
                public void run() {
                    // Messages from other origins are dropped, and event.data is passed to
                    // ButtonRecognizer.boundMethod as a JSON string.
                    view.loadUrl("javascript:(function() {window.parent.addEventListener ('message', function(event) { if (event.origin === window.location.origin) ButtonRecognizer.boundMethod(JSON.stringify(event.data));});})()");
                }
            });
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
