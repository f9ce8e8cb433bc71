/*
 * Applies all WebView setup once, in the constructor. It sets cookie handling including
 * third-party cookies, a user-agent suffix, JavaScript and DOM storage, no file access,
 * scrollbars, the navigation and file-chooser clients, and mixed-content policy and layer type by
 * API level. addFullscreenBridge can be called afterwards to expose an object to page scripts.
 */
package com.garlatro.android.webview;

import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garlatro.android.ui.main.MainActivity;

public final class WebViewConfigurator {
    private final WebView webView;
    private final AppWebViewClient webClient;
    private final FileChooserChromeClient chromeClient;

    public final void addFullscreenBridge(MainActivity.WebAppInterface webAppInterface, String interfaceName) {
        // The object is reachable from page JavaScript under interfaceName because JavaScript is
        // enabled in the constructor, and it becomes visible after the next page load.
        this.webView.addJavascriptInterface(webAppInterface, interfaceName);
    }

    public WebViewConfigurator(WebView webView, AppWebViewClient webClient, FileChooserChromeClient chromeClient) {
        this.webView = webView;
        this.webClient = webClient;
        this.chromeClient = chromeClient;
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookie acceptance is set per WebView and exists only from Lollipop on.
            cookieManager.setAcceptThirdPartyCookies(this.webView, true);
        }

        WebSettings settings = this.webView.getSettings();
        String userAgentString = settings.getUserAgentString();
        // Appending keeps the stock agent text intact, with the suffix following it after a space.
        settings.setUserAgentString(userAgentString + " SGAndroid/2.8.1 com.example.app");
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(false);

        this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.webView.setScrollbarFadingEnabled(false);
        settings.setPluginState(WebSettings.PluginState.ON);

        this.webView.setWebViewClient(this.webClient);
        this.webView.setWebChromeClient(this.chromeClient);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, HTTPS pages never load HTTP subresources; older versions keep
            // their default behaviour.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

    }


}
