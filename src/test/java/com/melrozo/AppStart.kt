/*
 * Drives the app end to end under Robolectric and prints the results. It starts a local voicemail
 * server, turns on auto-reply and the spam filter, and screens one blocked number and one other
 * number. It then sends a phone-state broadcast and a missed-call broadcast, flushes AutoReply's
 * queue, and prints the spam log, recent calls, pending pairs, notification titles and two plugin
 * channel answers. Settings come before screening, and the server stays up until the end so queued
 * work can reach it.
 */
package com.melrozo

import android.Manifest
import android.content.Intent
import android.telephony.TelephonyManager
import com.melrozo.spamblocker.AutoReply
import com.melrozo.spamblocker.MissedCallReceiver
import com.melrozo.spamblocker.SpamFilter
import com.melrozo.spamblocker.StraightToVoicemail
import com.melrozo.truly_apps.TrulyAppsPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.renlebex.truly_hide_block.TrulyHideBlockPlugin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCallScreeningService

/**
 * Starts the app the way its hosts do, with Robolectric as Android and the stand-in as the Flutter
 * engine, and prints what comes back. Not a test: see the README for the command.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        val server = VoicemailServer.start(0)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
        // The URL uses the port the server actually bound, read back from its address.
        AutoReply.configure(app, mapOf("enabled" to true, "server" to "http://127.0.0.1:${server.address.port}"))
        SpamFilter.configure(app, mapOf("enabled" to true, "blocked" to listOf("+1 212 555 0199")))

        val telecom = Robolectric.buildService(StraightToVoicemail::class.java).create().get()
        for (number in listOf("+1 212 555 0199", "+1 415 555 0123")) {
            telecom.onScreenCall(incoming(number))
            // The response is the shadow's last respondToCall input, so each printed line reflects
            // only that number's call.
            val r = Shadow.extract<ShadowCallScreeningService>(telecom).lastRespondToCallInput.get().callResponse
            println("screened $number: disallow=${r.disallowCall} reject=${r.rejectCall} silence=${r.silenceCall}")
        }
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE))
        app.sendBroadcast(Intent(MissedCallReceiver.ACTION_MISSED).setPackage(app.packageName)
            .putExtra("number", "+1 646 555 0142"))
        // Lets the work queued by both broadcasts finish before anything is printed.
        flushAutoReply()
        println("spam log: ${SpamFilter.logged(app)}")
        println("recent calls: ${AutoReply.recentCalls(app)}")
        println("voicemail pairs: ${AutoReply.takePending(app)}")
        println("notifications: ${notifications().map { it.extras.getString("android.title") }}")

        println("melrozo/hide_block status: ${Engine(TrulyHideBlockPlugin(), "melrozo/hide_block").call("status")}")
        println("melrozo/apps installed: ${Engine(TrulyAppsPlugin(), TrulyAppsPlugin.CHANNEL).call("installed", mapOf("id" to "com.melrozo.sms"))}")
        // Zero delay: requests are no longer pending once flushAutoReply has returned.
        server.stop(0)
    }
}
