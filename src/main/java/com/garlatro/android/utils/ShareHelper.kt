/*
 * Sends one ACTION_SEND intent aimed at the WhatsApp package: text only when no URI is given,
 * otherwise a JPEG stream with the message as its text. If no app can take the intent, the
 * callback's onNotFound runs and the activity start is not retried.
 */
package com.garlatro.android.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/**
 * Shares a message, and an image when given, to WhatsApp.
 */
object ShareHelper {

    abstract class Callback {
        // WhatsApp is not there to take the share
        abstract fun onNotFound()
    }

    fun shareWhatsApp(activity: Activity, message: String, uri: Uri? = null, callback: Callback) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.setPackage("com.whatsapp")
        intent.putExtra(Intent.EXTRA_TEXT, message)
        if (uri == null) {
            intent.type = "text/plain"
        } else {
            intent.type = "image/jpeg"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            // Lets WhatsApp read the content URI without holding a storage permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            callback.onNotFound()
        }
    }
}
