package com.melrozo.spamblocker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Handles a missed-call report or a request to send the voicemail link for a number. Either way
 * the caller's live-call notification is ended afterwards.
 */
class MissedCallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A blank or missing number returns before goAsync, so no pending result is left
        // unfinished.
        val number = intent.getStringExtra("number")?.ifBlank { null } ?: return
        val at = intent.getLongExtra("at", 0).takeIf { it > 0 }
            ?: System.currentTimeMillis()
        // goAsync keeps the broadcast alive after onReceive returns. Every branch must call finish
        // exactly once: the action callbacks do it, and the else branch does it directly.
        val pending = goAsync()
        when (intent.action) {
            ACTION_SEND_LINK -> {
                AutoReply.sendLinkNow(context, number, at) { pending.finish() }
                CallerId.ended(context, number)
            }
            ACTION_MISSED -> {
                // spam keeps its default.
                AutoReply.called(context, number, null, at, missed = true, source = "phone") { pending.finish() }
                CallerId.ended(context, number)
            }
            else -> pending.finish()
        }
    }

    companion object {
        const val ACTION_MISSED = "com.melrozo.action.MISSED_CALL"
        const val ACTION_SEND_LINK = "com.melrozo.action.SEND_VOICEMAIL_LINK"
    }
}
