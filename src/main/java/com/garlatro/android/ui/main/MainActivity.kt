/*
 * Hosts the site in one WebView and routes what arrives from outside into it. Launch and new
 * intents pick the start URL, SMS retrieval pushes a parsed code into page script, and a
 * JavaScript bridge lets the page ask for analytics, login state, in-app review, toasts and
 * sharing. initialize builds the chrome client, web view and cookies before the first load, so the
 * first request already carries the device cookies. The back key counts presses in a one-second
 * window before asking to exit, and payment pages get their own confirmation dialog. The SMS
 * receiver is registered only when the page asks for it, and is unregistered on error, timeout or
 * destroy.
 */
package com.garlatro.android.ui.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.garlatro.android.analytics.Analytics
import com.garlatro.android.analytics.ApsTracker
import com.garlatro.android.analytics.EventTracker
import com.garlatro.android.base.BaseActivity
import com.garlatro.android.data.models.DataSharingModel
import com.garlatro.android.notification.keys.IntentKeys
import com.garlatro.android.receiver.SmsReceiver
import com.garlatro.android.storage.prefs.AppConfig
import com.garlatro.android.utils.CookieBuilder
import com.garlatro.android.utils.ShareHelper
import com.garlatro.android.webview.AppWebViewClient
import com.garlatro.android.webview.FileChooserChromeClient
import com.garlatro.android.webview.WebViewConfigurator
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverClient
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.PermissionRequestErrorListener
import com.karumi.dexter.listener.single.PermissionListener
import com.sangam.patel.R
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.regex.Pattern

/**
 * The hub activity for the app.
 */
class MainActivity : BaseActivity(), AppWebViewClient.PageListener {

    companion object {
        private val TAG = MainActivity::class.java.simpleName
    }

    // File chooser
    private lateinit var chromeClient: FileChooserChromeClient


    /**
     * Counts back presses in the current window. handleBackPress raises it, and a delayed task
     * scheduled on the first press sets it back to zero one second later.
     */
    private var backPressCount = 0

    /**
     * The receiver goes on the application context, and the retriever is started only after that,
     * so no retrieved-SMS broadcast arrives before a receiver is listening. A failure to start is
     * only printed.
     */
    private fun registerSmsReceiver() {
        applicationContext.registerReceiver(smsReceiver, IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION))

        val task = smsRetrieverClient.startSmsRetriever()

        task.addOnSuccessListener { }
        task.addOnFailureListener { e ->
            e.printStackTrace()
        }
    }

    /**
     * Compares the action ignoring case. A null intent or null action gives false.
     */
    private fun isViewIntent(intent: Intent?): Boolean {
        return intent?.action?.equals(Intent.ACTION_VIEW, true) ?: false
    }

    /**
     * Accepts only http or https URLs whose host is the site's domain or ends with a dot plus that
     * domain. A subdomain host passes. A host that merely ends with the domain text, with no dot
     * before it, fails. A URI without a scheme or host returns false early.
     */
    private fun isSiteUrl(uri: Uri?): Boolean {
        val scheme = uri?.scheme ?: return false
        val host = uri.host ?: return false
        return (scheme.equals("https", true) || scheme.equals("http", true)) &&
                (host.equals("sangam.com", true) || host.endsWith(".sangam.com", true))
    }

    /**
     * Builds the device cookies from the same fields that getData returns to page script, with the
     * device id and push token read from the stored config.
     */
    private fun buildCookieList(): ArrayList<String> {
        val builder = CookieBuilder()
        builder.add("appVersion", "2.8.1")
        builder.add("manufacturer", Build.MANUFACTURER)
        builder.add("model", Build.MODEL)
        builder.add("os", "android")
        builder.add("deviceId", AppConfig.provider.get(this).deviceId)
        builder.add("gcmToken", AppConfig.provider.get(this).gcmToken)
        builder.add("os_version", Build.VERSION.RELEASE)

        return builder.build()
    }

    /**
     * Picks one start URL in a fixed priority: a pending stored landing URL, then a VIEW intent,
     * then a notification intent, then the home page. An intent that matches none of these falls
     * through to the home page.
     */
    private fun handleLanding(intent: Intent) {

        Log.d(TAG, "in landing")
        // The stored landing URL wins over any intent data, but only while the pending flag is set
        // and the URL is not blank.
        if (AppConfig.provider.get(applicationContext).isLandingPending && !AppConfig.provider.get(applicationContext).landingUrl.isNullOrBlank()) {
            Log.d(TAG, "Aps landing " + AppConfig.provider.get(applicationContext).landingUrl)
            AppConfig.provider.get(applicationContext).landingUrl?.let { findViewById<WebView>(R.id.actMain_webView).loadUrl(it) }
            // Clearing the flag after loading makes the stored landing fire once; later intents
            // then reach the other branches.
            AppConfig.provider.get(applicationContext).setLandingPending(false)
        } else if (isViewIntent(intent)) {
            val data = intent.data
            val dataUrl = data?.toString()
            Log.d(TAG, "deep landing $dataUrl")
            // A deep link loads only when it is non-empty and passes isSiteUrl. Any other link,
            // including an empty one, opens the home page instead.
            findViewById<WebView>(R.id.actMain_webView).loadUrl(if (!dataUrl.isNullOrEmpty() && isSiteUrl(data)) dataUrl else "https://patel.sangam.com/")
        } else if (intent.hasExtra("notification_type_id")) {
            val notificationUrl = intent.getStringExtra(IntentKeys.dataKey())
            Log.d(TAG, "notification landing " + intent.getStringExtra(IntentKeys.dataKey()))
            // A notification with no URL extra loads nothing new. A URL that fails isSiteUrl is
            // replaced by the home page.
            notificationUrl?.let { findViewById<WebView>(R.id.actMain_webView).loadUrl(if (isSiteUrl(Uri.parse(it))) it else "https://patel.sangam.com/") }

            val gaParams = Bundle()
            gaParams.putString("notificaton_type", intent.getStringExtra("notification_type"))
            Analytics.sendEvent("notification_opened", gaParams)

            // Dismisses the notification only when the intent carries the notification flag extra.
            // Afterwards the click is reported with all of the intent's extras.
            cancelNotification(intent)

            val eventTracker = EventTracker(applicationContext)
            eventTracker.send("click", intent.extras)
        } else {
            Log.d(TAG, "default landing https://patel.sangam.com/")
            findViewById<WebView>(R.id.actMain_webView).loadUrl("https://patel.sangam.com/")

        }
    }

    /**
     * Returns false below API 23, where the per-app battery optimization query is not available.
     * On newer versions it returns true when the app is not exempted.
     */
    private fun isBatteryOptimized() : Boolean {
        val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return !powerManager.isIgnoringBatteryOptimizations(applicationContext.packageName)
        }
        return false
    }

    /**
     * Matches the current history entry against the home URL exactly, ignoring case. A path or
     * query string added to the home URL does not count as home.
     */
    private fun isAtHomePage(): Boolean {
        val webBackForwardList = findViewById<WebView>(R.id.actMain_webView).copyBackForwardList()
        val historyItem = webBackForwardList.getItemAtIndex(webBackForwardList.currentIndex)
        val url = historyItem.url
        if ("https://patel.sangam.com/".equals(url, true)) {
            return true
        }
        return false

    }

    /**
     * The "/payment" check ignores case, but the "/payment-request" exclusion is case-sensitive.
     * For example, ".../payment/checkout" returns true and ".../payment-request/1" returns false.
     */
    private fun isOnPaymentPage(): Boolean {
        val webBackForwardList = findViewById<WebView>(R.id.actMain_webView).copyBackForwardList()
        val historyItem = webBackForwardList.getItemAtIndex(webBackForwardList.currentIndex)
        val url = historyItem.url
        return url.contains("/payment", ignoreCase = true) && !url.contains("/payment-request")
    }

    /**
     * Both the error and timeout callbacks log an event and stop listening, so a new
     * startSmsListener call is needed to read another code.
     */
    private fun otpError() {
        Analytics.logEvent("SMS_AUTO_READ_FAIL")
        unregisterSmsReceiver()
    }

    private fun otpTimedOut() {
        Analytics.logEvent("SMS_AUTO_READ_TIMEOUT")
        unregisterSmsReceiver()
    }

    /**
     * The notification id defaults to -1 when the extra is missing.
     */
    private fun cancelNotification(intent: Intent) {
        val isFromNotification = intent.getBooleanExtra(IntentKeys.flagKey(), false)
        if (isFromNotification) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val notificationId = intent.getIntExtra(IntentKeys.idKey(), -1)
            notificationManager.cancel(notificationId)
        }
    }

    /**
     * Returns the last four-digit run the matcher finds. Returns an empty string when there is
     * none, and the whole message if matching throws.
     */
    private fun extractOtp(msg: String): String {
        var otp = ""
        try {
            // Matches advance without overlap. "Code 482913" gives "4829", since the two digits
            // left over are too short, while "12345678" gives "1234" and then "5678", so "5678" is
            // kept.
            val p = Pattern.compile("(|^)\\d{4}")
            val m = p.matcher(msg)
            while (m.find()) {
                otp = m.group(0)
            }
            // The success event is logged even when no digits matched and the result is empty.
            Analytics.logEvent("SMS_AUTO_READ_SUCCESS")
            return otp

        } catch (e: Exception) {
            Analytics.logEvent("SMS_AUTO_READ_PARSE_ERROR")
            return msg
        }
    }

    // The SMS receiver to handle SMS messages.
    private val smsReceiver by lazy { SmsReceiver(::showOtp, ::otpTimedOut, ::otpError) }

    /**
     * Each entry gets " path=/" added and is set on the site's parent domain with a leading dot,
     * so every subdomain receives it.
     */
    private fun setCookies() {
        val cookies = buildCookieList()
        cookies.forEach {
            CookieManager.getInstance().setCookie(".sangam.com", "$it path=/")
        }
        Log.d(TAG, "cookies ->> " + CookieManager.getInstance().getCookie(".sangam.com"))
    }

    // The SMS retriever client
    private val smsRetrieverClient: SmsRetrieverClient by lazy { SmsRetriever.getClient(this) }

    /**
     * Gets the layout's web view and hands it to WebViewConfigurator with the chrome client, a new
     * AppWebViewClient, and a WebAppInterface bridge registered under the name "fsNativeApp". The
     * activity implements AppWebViewClient.PageListener, and its onLoadStarted and onLoadFinished
     * show and hide the progress bar.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(chromeClient: FileChooserChromeClient) {
        val webView = findViewById<WebView>(R.id.actMain_webView)

        val client = AppWebViewClient(this, this)

        WebViewConfigurator(webView, client, chromeClient)
                .addFullscreenBridge(WebAppInterface(), "fsNativeApp")

    }

    override fun initialize() {

        // Init the file chooser
        chromeClient = FileChooserChromeClient(this)

        // Setup webView
        setupWebView(chromeClient)

        // Cookies are set before handleLanding so the first page request already carries them.
        // chromeClient is a lateinit property, so it must be assigned here before onActivityResult
        // can use it.
        setCookies()

        //init landing page
        handleLanding(intent)

        //power optimisation
        if(isBatteryOptimized()){
            Log.d(TAG, "Battery opt in ")
            Analytics.logEvent("POWER_OPTIMISE_MODE")
        }else{
            Log.d(TAG, "Battery opt out ")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every result is forwarded regardless of request code, leaving it to the chrome client to
        // pick out its own.
        chromeClient.handleActivityResult(requestCode, resultCode, data)
    }

    // Handle back
    fun handleBackPress() {
        // The first press schedules the reset and does not prompt. A press inside that one-second
        // window finds the count above zero and shows the exit dialog.
        Log.d("test", "backpress $backPressCount")
        if (backPressCount > 0) {
            showExitDialog()
        } else {
            // The reset is scheduled only on the first press of a window. It sets the count to
            // zero one second after that press, however many presses follow.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    backPressCount = 0
                }
            }, 1000)
        }
        ++backPressCount

    }

    // Implement device back press in webview.
    override fun onBackPressed() {
        // Counts the press before navigating. The web view steps back while it has history, and
        // otherwise the default behavior finishes the activity.
        handleBackPress()
        if (findViewById<WebView>(R.id.actMain_webView).canGoBack()) {
            findViewById<WebView>(R.id.actMain_webView).goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout is set before the base onCreate runs, so the web view already exists for any
        // lookups that run from there.
        setContentView(R.layout.activity_main)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This can run when no receiver was ever registered; unregisterSmsReceiver absorbs that
        // case.
        unregisterSmsReceiver()
    }

    private fun unregisterSmsReceiver() {
        // unregisterReceiver throws for a receiver that is not registered. The catch lets this run
        // from onDestroy, timeout and error in any order, and more than once.
        try {
            applicationContext.unregisterReceiver(smsReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Handle physical back press

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Handles only the back key going down. Every other key goes to the default handling.
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress()
            // After handleBackPress, a count above one means this is a second or later press in
            // the window. The exit dialog is already showing, so the key is consumed without
            // navigating.
            if (backPressCount > 1) {
                return true
            }
            // The payment check comes before the home check. Leaving a payment page always goes
            // through the cancel dialog, and only when there is history to go back to.
            if (findViewById<WebView>(R.id.actMain_webView).canGoBack() && isOnPaymentPage()) {

                showPaymentCancelDialog()
                return true
            }
            // Goes back while there is history and the page is not home. At home, or with no
            // history, the press asks to exit instead.
            if (findViewById<WebView>(R.id.actMain_webView).canGoBack() && !isAtHomePage()) {
                findViewById<WebView>(R.id.actMain_webView).goBack()
            } else {
                showExitDialog()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Runs the same landing choice for an intent delivered to the running activity, so a
        // pending landing or new deep link reloads the web view.
        handleLanding(intent)
    }

    override fun onStop() {
        super.onStop()

        // Writes cookies to persistent storage when the activity stops. Before Lollipop this goes
        // through CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush()
        } else {
            CookieSyncManager.getInstance().sync()
        }
    }

    override fun onLoadStarted() {
        findViewById<ProgressBar>(R.id.actMain_progressbar).visibility = View.VISIBLE
    }

    override fun onLoadFinished() {
        findViewById<ProgressBar>(R.id.actMain_progressbar).visibility = View.GONE
    }

    private fun showExitDialog() {
        // dialog is declared before the listener so the listener can capture it. It is assigned by
        // create before show, so the negative button dismisses the shown dialog.
        var dialog: AlertDialog? = null
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Confirm exit?")
        builder.setMessage("Are you sure you want to exit?")
        val appExitDialogListener = object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, which: Int) {
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> finish()
                    DialogInterface.BUTTON_NEGATIVE -> dialog?.dismiss()
                }
            }
        }
        builder.setPositiveButton("YES", appExitDialogListener)
        builder.setNegativeButton("NO", appExitDialogListener)
        dialog = builder.create()
        dialog!!.show()
    }

    private fun showOtp(message: String) {

        val otp = extractOtp(message)

        // JSONObject.quote turns the code into an escaped JavaScript string literal, which is
        // passed to the page's onOTPRecieved function. On a parse error the quoted value is the
        // whole SMS text.
        findViewById<WebView>(R.id.actMain_webView).loadUrl("javascript:onOTPRecieved(${JSONObject.quote(otp)})")
    }

    /**
     * Logs an event when the dialog is shown, and another for each button. YES steps back one
     * history entry, off the payment page; NO only closes the dialog.
     */
    private fun showPaymentCancelDialog() {
        Analytics.logEvent("PAYMENT_EXIT_CONFIRMATION_SHOWN")

        var dialog: AlertDialog? = null
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Cancel Payment?")
        builder.setMessage("Are you sure you want to cancel the payment?")
        val appPaymentCancelListeren = object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, which: Int) {
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        Analytics.logEvent("PAYMENT_EXIT_CONFIRMATION_CONFIRM")

                        findViewById<WebView>(R.id.actMain_webView).goBack()
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        Analytics.logEvent("PAYMENT_EXIT_CONFIRMATION_DISMISS")

                        dialog?.dismiss()
                    }
                }
            }
        }
        builder.setPositiveButton("YES", appPaymentCancelListeren)
        builder.setNegativeButton("NO", appPaymentCancelListeren)
        dialog = builder.create()
        dialog!!.show()
    }


    // Interface for js
    inner class WebAppInterface {

        /**
         * Requests a review flow and launches it only if that request succeeds. Both outcomes are
         * only logged, and nothing is returned to the page.
         */
        @JavascriptInterface
        fun askForInAppReview()  {
            val reviewManager = ReviewManagerFactory.create(this@MainActivity)
            val request = reviewManager.requestReviewFlow()
            request.addOnCompleteListener {
                if (it.isSuccessful) {
                    // We got the ReviewInfo object
                    val reviewInfo = it.result
                    val flow = reviewManager.launchReviewFlow(this@MainActivity, reviewInfo)
                    flow.addOnCompleteListener {
                        Log.i(TAG, "askForInAppReview: Launch review flow successful")
                    }
                    flow.addOnFailureListener { e ->
                        Log.e(TAG, "askForInAppReview: Launch review flow failed \n " + e.message, e)
                    }
                } else {
                    Log.w(TAG, "askForInAppReview: Request review flow failed")
                }
            }
        }

        @JavascriptInterface
        fun trackEvent(eventName : String ,eventTypes :String)  {

            Log.d("aps", "evet " + eventName + " event types " + eventTypes)
            try {
                // eventTypes must be a JSON object. Malformed JSON throws before either tracker is
                // called, so neither records the event.
                val eventsList = JSONObject(eventTypes)
                ApsTracker.track(eventName,eventsList,applicationContext)
                Analytics.sendEvent(eventName,Analytics.toBundle(JSONObject(eventTypes)))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        @JavascriptInterface
        fun getData(): String {

            // Reports the same device fields as the cookie list. The JSON is produced by Gson from
            // DataSharingModel.
            val ds = DataSharingModel()


            ds.appVersion = "2.8.1"
            ds.manufacturer = Build.MANUFACTURER
            ds.model = Build.MODEL
            ds.os = "android"
            ds.deviceId = AppConfig.provider.get(this@MainActivity).deviceId
            ds.gcmToken = AppConfig.provider.get(this@MainActivity).gcmToken
            ds.osVersion = Build.VERSION.RELEASE
            Log.d(TAG, Gson().toJson(ds))

            return Gson().toJson(ds)

        }


        @JavascriptInterface
        fun makeToast(message: String?, lengthLong: Boolean) {
            Toast.makeText(this@MainActivity, message, if (lengthLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun onLogin(loginData: String) {

            Log.d(TAG, "on Login")

            // Parsing happens outside the try, so malformed JSON is not caught here. Only a lookup
            // of a missing memberlogin or gender key falls into the catch.
            val loginObject = JSONObject(loginData)

            try {
                AppConfig.provider.get(applicationContext).setMemberLogin(loginObject["memberlogin"].toString())
                AppConfig.provider.get(applicationContext).setGender(loginObject["gender"].toString())
            } catch (e: Exception) {
                Log.d(TAG, "Error $e")
            }

        }

        @JavascriptInterface
        fun startSmsListener() {
            registerSmsReceiver()
        }

        @JavascriptInterface
        fun logout() {

            // Stored login and gender are reset to empty strings before the cookies are cleared.
            AppConfig.provider.get(applicationContext).setMemberLogin("")
            AppConfig.provider.get(applicationContext).setGender("")

            Log.d(TAG, "logout event called")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later, cookie removal is asynchronous. Re-adding the device
                // cookies inside the callback keeps the removal from wiping them.
                CookieManager.getInstance().removeAllCookies(object : ValueCallback<Boolean> {
                    override fun onReceiveValue(aBoolean: Boolean?) {
                        setCookies()
                        Log.d(TAG, "cokies " + CookieManager.getInstance().getCookie(".sangam.com"))
                    }
                })
            } else {
                CookieManager.getInstance().removeAllCookie()
                setCookies()
                Log.d(TAG, "cokies " + CookieManager.getInstance().getCookie(".sangam.com"))
            }

        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        fun shareProfileOverWhatsapp(whatsappData: String) {

            val data = JSONObject(whatsappData)
            // A missing img key throws here. An empty img shares text only and never asks for the
            // storage permission.
            if (data["img"].toString().isEmpty()) {
                this.shareProfile(whatsappData, false)
            } else {
                // Asks for read storage permission before sharing with an image. If the permission
                // is denied or the request errors, the share still goes ahead as text only.
                Dexter.withContext(this@MainActivity)
                        .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .withListener(object : PermissionListener {
                            override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                                shareProfile(whatsappData, true)
                            }

                            override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                                shareProfile(whatsappData, false)
                            }

                            // Continues the request without showing any rationale of its own.
                            override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                                token?.continuePermissionRequest()
                            }
                        })
                        .withErrorListener(object : PermissionRequestErrorListener {
                            override fun onError(error: DexterError?) {
                                shareProfile(whatsappData, false)
                            }
                        })
                        .check()
            }

        }

        /**
         * Parses whatsappData again and shares its msg value, which must be a string or the cast
         * throws. The share includes the picture at the img URL only when isImage is true.
         */
        private fun shareProfile(whatsappData: String, isImage: Boolean) {

            Log.d(TAG, "Whatsapp " + whatsappData)
            val data: JSONObject = JSONObject(whatsappData)

            if (isImage) {
                Glide.with(this@MainActivity)
                        .asBitmap()
                        .load(data["img"])
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                                try {
                                    // The picture is written to the same path in the app's cache
                                    // directory each time, overwriting the previous one, as a JPEG
                                    // at quality 90.
                                    val mydir = File(cacheDir, "cache")
                                    mydir.mkdirs()
                                    val fileOutPutStream = FileOutputStream(mydir.toString() + "/ProfilePic.JPEG")
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutPutStream)
                                    fileOutPutStream.close()
                                } catch (expection: Exception) {
                                    expection.printStackTrace()
                                }
                                val mydir = File(cacheDir, "cache")
                                val file = File(mydir, "ProfilePic.JPEG")
                                // The authority string must match the FileProvider declared for
                                // the app, or getUriForFile throws.
                                val uri = FileProvider.getUriForFile(this@MainActivity, "com.sangam.patel.fileprovider", file)

                                // onNotFound calls the page's whatsappNotFound function.
                                // evaluateJavascript needs KitKat, so older versions skip that
                                // call.
                                ShareHelper.shareWhatsApp(this@MainActivity, data["msg"] as String, uri, object : ShareHelper.Callback() {
                                    override fun onNotFound() {
                                        Log.d("thread", "Thread " + Thread.currentThread())
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            findViewById<WebView>(R.id.actMain_webView).evaluateJavascript("javascript: whatsappNotFound()", null)
                                        }
                                    }
                                })

                            }

                            // Nothing needs clearing, because the bitmap was already written to
                            // the file when it arrived.
                            override fun onLoadCleared(placeholder: Drawable?) {}

                            override fun onLoadFailed(errorDrawable: Drawable?) {

                                // If the picture fails to load, the message is still shared as
                                // text, without a URI.
                                ShareHelper.shareWhatsApp(this@MainActivity, data["msg"] as String, callback = object : ShareHelper.Callback() {
                                    override fun onNotFound() {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            findViewById<WebView>(R.id.actMain_webView).evaluateJavascript("javascript: whatsappNotFound()", null)
                                        }
                                    }
                                })
                            }

                        })
            } else {
                Log.d("thread", "empty")

                ShareHelper.shareWhatsApp(this@MainActivity, data["msg"] as String, callback = object : ShareHelper.Callback() {
                    override fun onNotFound() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // This branch posts the script call to the web view before evaluating
                            // it.
                            findViewById<WebView>(R.id.actMain_webView).post  {
                                findViewById<WebView>(R.id.actMain_webView).evaluateJavascript("javascript: whatsappNotFound()",  null)
                            }

                        }
                    }
                })
            }


        }

    }
}
