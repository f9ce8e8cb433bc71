/*
 * Maps the SMS retriever broadcast's status to one of three callbacks from the creator: the
 * message text on success, a time-out, or anything else as an error.
 */
package com.garlatro.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Receives the SMS retriever's broadcast: the message on success, else a time-out or an error.
 */
class SmsReceiver(
        private val onMessage: (String) -> Unit,
        private val onTimeout: () -> Unit,
        private val onError: () -> Unit
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extras Bundle, or a status that is not a Status, gives null, which falls to
        // onError.
        val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
        when (status?.statusCode) {
            // A success without message text passes an empty string rather than null.
            CommonStatusCodes.SUCCESS -> onMessage(intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE) ?: "")
            CommonStatusCodes.TIMEOUT -> onTimeout()
            else -> onError()
        }
    }
}
