/*
 * Routes WebView navigation. Links whose URL starts with one of a fixed list of app schemes, or
 * contains "whatsapp" anywhere, go to other apps through an ACTION_VIEW intent. All other links
 * load in the same WebView. Page start and finish are forwarded to a PageListener, and load errors
 * show a toast.
 */
package com.garlatro.android.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.FileUriExposedException;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public final class AppWebViewClient extends WebViewClient {
    private final String tag;
    private Context context;
    private PageListener listener;
    private final boolean isExternalScheme(String url) {

        // allowing external schemes
        String[] mobile_scheme_list_starts_with = { "whatsapp:", "mailto:", "tel:", "sms:", "smsto:", "mms:", "mmsto:", "market:", "vnd:youtube", "market:", "upi:", "paytmmp:", "fb:", "fbinternal:", "fb-messenger:", "fb-messenger-secure:",
                "fb-work:", "tg:", "youtube:", "twitter:", "dialtone:", "voicemail:", "geo:", "content:", "file:" };
        String[] mobile_scheme_list_contains = { "whatsapp" };

        for (String scheme : mobile_scheme_list_starts_with) {
            if (url.startsWith(scheme)) {
                return true;
            }
        }
        for (String part : mobile_scheme_list_contains) {
            if (url.contains(part)) {
                return true;
            }
        }
        return false;

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // A failing listener is only logged, so it cannot break the finish callback.
        try {
            this.listener.onLoadFinished();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.listener.onLoadStarted();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Toast.makeText(this.context, "Failed loading app!", Toast.LENGTH_SHORT).show();
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(this.tag, "loading " + url);
        if (isExternalScheme(url)) {
            // launch external app
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException | FileUriExposedException e) {
                Toast.makeText(this.context, "Can't open this link", Toast.LENGTH_SHORT).show();
            }

            // Returning true tells the WebView not to load the URL itself, whether or not an app
            // was found.
            return true;
        }
        // Other URLs are loaded here explicitly, and returning true stops the WebView from loading
        // them a second time.
        view.loadUrl(url);
        return true;

    }

    public AppWebViewClient(Context context, PageListener listener) {
        this.context = context;
        this.listener = listener;
        this.tag = AppWebViewClient.class.getSimpleName();
    }

    public interface PageListener {
        void onLoadStarted();

        void onLoadFinished();
    }

}
