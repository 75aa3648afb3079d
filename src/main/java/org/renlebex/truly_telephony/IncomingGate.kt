package org.renlebex.truly_telephony

import android.content.Context

/**
 * Through a gate the family's SMS and phone apps hand over their incoming texts and calls.
 * [text] and [call] return the mode that applies ("block" or "hide"), or null to let it through.
 */
interface IncomingGate {
    fun text(context: Context, address: String, body: String, at: Long): String?

    fun call(context: Context, number: String?, at: Long): String?

    /** A call that the gate hid has ended. */
    fun hiddenCallEnded(context: Context, number: String?, at: Long)
}
