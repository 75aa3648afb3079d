package org.renlebex.truly_sms_request

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Telephony

/**
 * Texts through the family's SMS app: asks it to send, where it is the default SMS app, or
 * builds a composer for the user to send from.
 */
object TrulySmsRequest {
    /** The request that the family's apps take on: extras number, text, from, reason. */
    const val ACTION_SEND = "org.renlebex.truly_sms_request.SEND"

    // The family's apps that take send requests.
    private val OURS = setOf("com.melrozo.sms", "com.melrozo.phone")

    /** The default SMS app's package; null where there is none or the look-up fails. */
    fun defaultSms(context: Context): String? =
        try { Telephony.Sms.getDefaultSmsPackage(context) } catch (_: Exception) { null }

    /** The default SMS app where it is one of ours; else null. */
    fun oursIfDefault(context: Context): String? = defaultSms(context)?.takeIf { it in OURS }

    /**
     * Asks [ours] to send [text] to [number]. [answer] gets the final result code: 1 where the app
     * took it on, 0 where no app answered.
     */
    fun askOurs(context: Context, ours: String, number: String, text: String, from: String,
                reason: String, answer: (Int) -> Unit) {
        val request = Intent(ACTION_SEND).setPackage(ours)
            .putExtra("number", number).putExtra("text", text)
            .putExtra("from", from).putExtra("reason", reason)
        context.sendOrderedBroadcast(request, null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = answer(resultCode)
        }, null, 0, null, null)
    }

    /** A composer with [number] and [text] filled in. */
    fun composeIntent(context: Context, number: String, text: String): Intent =
        Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number))).putExtra("sms_body", text)
}
