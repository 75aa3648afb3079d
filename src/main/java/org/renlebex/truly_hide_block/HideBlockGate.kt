package org.renlebex.truly_hide_block

import android.content.Context

import org.renlebex.truly_telephony.IncomingGate

/**
 * Incoming gate that applies the Hide & Block rules to texts and calls.
 */
object HideBlockGate : IncomingGate {
    override fun text(context: Context, address: String, body: String, at: Long): String? =
        HideBlock.onText(context, address, body, at)

    override fun call(context: Context, number: String?, at: Long): String? {
        if (HideBlock.modeOf(context, number) == null)
            return null // no rule for this number
        // mute the dialer only when no sibling app does the screening
        return HideBlock.onCall(
            context, number, at,
            playBusyTone = false,
            muteDialer = !HideBlock.siblingScreens(context),
        )
    }

    override fun hiddenCallEnded(context: Context, number: String?, at: Long) {
        Thread { HideBlock.hiddenCallEnded(context.applicationContext, number, at) }.start()
    }
}
