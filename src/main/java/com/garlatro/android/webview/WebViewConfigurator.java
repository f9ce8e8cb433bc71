package com.garlatro.android.webview;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garlatro.android.ui.main.MainActivity;

public final class WebViewConfigurator {
    private final WebView webView;
    private final AppWebViewClient webClient;
    private final FileChooserChromeClient chromeClient;

    public final void addFullscreenBridge(MainActivity.WebAppInterface fsWindow, String interfaceName) {
        this.webView.addJavascriptInterface(fsWindow, interfaceName);
    }

    public WebViewConfigurator(WebView actMain_webView, AppWebViewClient cswebclient, FileChooserChromeClient csChromeClient) {
        super();
        this.webView = actMain_webView;
        this.webClient = cswebclient;
        this.chromeClient = csChromeClient;
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(this.webView, true);
        }

        WebSettings settings = this.webView.getSettings();
        String userAgentString = settings.getUserAgentString();
        settings.setUserAgentString(userAgentString + " SGAndroid/2.8.1 com.example.app");
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(false);

        this.webView.setScrollBarStyle(33554432);
        this.webView.setScrollbarFadingEnabled(false);
        this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        this.webView.setWebViewClient(this.webClient);
        this.webView.setWebChromeClient(this.chromeClient);
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 21) {
            WebSettings sett = this.webView.getSettings();
            sett.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            this.webView.setLayerType(2, null);
        } else if (sdkVersion >= 19) {
            this.webView.setLayerType(2, null);
        } else {
            this.webView.setLayerType(1, null);
        }

    }


}
