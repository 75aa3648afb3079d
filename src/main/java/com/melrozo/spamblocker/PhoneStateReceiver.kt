package com.melrozo.spamblocker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

/** Hands each phone-state change to MissedCalls, keeping the broadcast alive until it is done. */
class PhoneStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        MissedCalls.stateChanged(context, intent.getStringExtra(TelephonyManager.EXTRA_STATE)) { pending.finish() }
    }
}
