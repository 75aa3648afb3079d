/*
 * Robolectric tests that feed incoming call details to the StraightToVoicemail screening service.
 * Besides its response, they check the notifications it posts, AutoReply's recent calls and
 * pending pairs, and the spam log. screen reads the response back from the shadow, while
 * phoneState sends a phone-state broadcast and then flushes AutoReply. Work queued on other
 * threads has therefore finished before each assertion.
 */
package com.melrozo.spamblocker

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.telecom.Call
import android.telecom.CallScreeningService.CallResponse
import android.telephony.TelephonyManager
import com.melrozo.app
import com.melrozo.contacts
import com.melrozo.eventually
import com.melrozo.flushAutoReply
import com.melrozo.incoming
import com.melrozo.notifications
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.renlebex.truly_hide_block.HideBlock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCallScreeningService

@RunWith(RobolectricTestRunner::class)
class ScreeningTest {
    private val number = "+1 415 555 0123"
    /**
     * A field initializer, so the service is built before setUp grants permissions or starts the
     * server.
     */
    private val service = Robolectric.buildService(StraightToVoicemail::class.java).create().get()
    private lateinit var server: HttpServer

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
        server = VoicemailServer.start(0)
    }

    @After fun stopServer() = server.stop(0)

    private fun screen(details: Call.Details): CallResponse {
        service.onScreenCall(details)
        // Each call to screen replaces this last respondToCall input.
        return Shadow.extract<ShadowCallScreeningService>(service).lastRespondToCallInput.get().callResponse
    }

    private fun linksOn() = AutoReply.configure(app, mapOf("enabled" to true, "server" to "http://127.0.0.1:${server.address.port}"))

    private fun phoneState(state: String) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
        flushAutoReply()
    }

    /**
     * Voicemail here means disallowed and rejected, yet still written to the call log.
     */
    private fun assertVoicemail(r: CallResponse) = assertTrue(r.disallowCall && r.rejectCall && !r.skipCallLog)

    @Test fun outgoingPasses() {
        AutoReply.configure(app, mapOf("straightAll" to true))
        // Even with every call sent straight to voicemail, an outgoing call is neither disallowed
        // nor silenced.
        val r = screen(incoming(number, direction = Call.Details.DIRECTION_OUTGOING))
        assertFalse(r.disallowCall || r.silenceCall)
    }

    @Test fun hideAndBlockRulesRejectOrSilence() {
        HideBlock.setRule(app, number, "Pat", "block", false)
        val blocked = screen(incoming(number))
        assertTrue(blocked.disallowCall && blocked.rejectCall && blocked.skipCallLog && blocked.skipNotification)
        // merge replaces the block rule because the new stamp is not older; hide only silences and
        // lets the call through.
        HideBlock.setRule(app, number, "Pat", "hide", false)
        val hidden = screen(incoming(number))
        assertTrue(hidden.silenceCall && !hidden.disallowCall)
    }

    @Test fun busyModeSendsToVoicemailAndTextsTheBusyMessage() {
        AutoReply.configure(app, mapOf("busyOn" to true, "busyMessage" to "In a meeting"))
        // Busy mode diverts to voicemail, records the call with source "on the phone", and the
        // notification's big text ends with the busy message.
        assertVoicemail(screen(incoming(number)))
        flushAutoReply()
        assertEquals("on the phone", AutoReply.recentCalls(app).single()["source"])
        assertTrue(notifications().single().extras.getCharSequence(Notification.EXTRA_BIG_TEXT)!!.endsWith("In a meeting"))
    }

    @Test fun spamGetsItsRuleActionAndIsLogged() {
        // The blocked rule's action is voicemail; the call is logged under rule "blocked" and
        // posts no notification.
        SpamFilter.configure(app, mapOf("enabled" to true, "blocked" to listOf(number), "actions" to mapOf("blocked" to "voicemail")))
        assertVoicemail(screen(incoming(number)))
        assertEquals("blocked", JSONArray(SpamFilter.logged(app)).getJSONObject(0).getString("rule"))
        assertTrue(notifications().isEmpty())
    }

    @Test fun allowedSpamRingsWithItsReasonUnlogged() {
        SpamFilter.configure(app, mapOf("enabled" to true))
        // An international number that no rule blocks still rings, shows its reason as
        // notification text, and is not logged.
        val r = screen(incoming("+44 20 7946 0000"))
        assertFalse(r.disallowCall || r.silenceCall)
        assertEquals("Unknown international number", notifications().single().extras.getString(Notification.EXTRA_TEXT))
        assertEquals("[]", SpamFilter.logged(app))
    }

    @Test fun straightToVoicemailRuleDiverts() {
        AutoReply.configure(app, mapOf("straightPeople" to true, "straightNumbers" to listOf("(415) 555-0123")))
        assertVoicemail(screen(incoming(number)))
        assertTrue(notifications().isEmpty())
    }

    @Test fun otherCallsRingWithTheLiveCallerNotificationAndAreWatched() {
        linksOn()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        contacts("Pat" to "415 555 0123")
        // The contact's name wins over the network display name, as CallerId.identify reads the
        // contacts first.
        val r = screen(incoming(number, name = "Pat Doe"))
        assertFalse(r.disallowCall || r.silenceCall)
        val n = notifications().single()
        assertEquals("Pat", n.extras.getString(Notification.EXTRA_TITLE))
        flushAutoReply()
        assertEquals("Pat", AutoReply.recentCalls(app).single()["name"])
        // Going idle without an answer yields one pending pair and leaves no call-category
        // notification.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals(1, JSONArray(AutoReply.takePending(app)).length())
        assertTrue(notifications().none { it.category == Notification.CATEGORY_CALL })
        // The notification's action sends the link now, inside the window.
        n.actions.single { it.title == "Send voicemail link" }.actionIntent.send()
        // The earlier takePending drained the list, so this 1 is a new pair made by the action.
        eventually { JSONArray(AutoReply.takePending(app)).length() == 1 }
    }

    @Test fun idleReportsUnansweredWatchedCallsAndOffhookMarksThemAnswered() {
        MissedCalls.watch(app, number, "Pat", System.currentTimeMillis(), false)
        // Offhook before idle marks the first watched call answered; ringing before idle leaves
        // the second one unanswered, so it reaches recent calls.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertTrue(AutoReply.recentCalls(app).isEmpty())
        MissedCalls.watch(app, number, "Pat", System.currentTimeMillis(), false)
        phoneState(TelephonyManager.EXTRA_STATE_RINGING)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals(number, AutoReply.recentCalls(app).single()["number"])
    }

    @Test fun missedCallAndSendLinkBroadcastsReachTheReceiver() {
        linksOn()
        val at = System.currentTimeMillis() - 60_000
        // The missed broadcast, dated a minute back, makes a pair and a recent call with source
        // "phone"; send-link without an at extra then makes one more pair.
        app.sendBroadcast(Intent(MissedCallReceiver.ACTION_MISSED).setPackage(app.packageName)
            .putExtra("number", number).putExtra("at", at))
        eventually { JSONArray(AutoReply.takePending(app)).length() == 1 }
        assertEquals("phone", AutoReply.recentCalls(app).single()["source"])
        app.sendBroadcast(Intent(MissedCallReceiver.ACTION_SEND_LINK).setPackage(app.packageName).putExtra("number", number))
        eventually { JSONArray(AutoReply.takePending(app)).length() == 1 }
    }
}
