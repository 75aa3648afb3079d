/*
 * Robolectric tests of AutoReply against a local voicemail server. They cover texting the link
 * through the family SMS app, the notification fallback, the per-number window, server errors, the
 * busy text, and settings and contact look-ups. Each test merges its settings over enabled and the
 * server URL, records a call, and flushes AutoReply's worker. Only then does it check pending
 * pairs, notifications or the requests the fake SMS app received.
 */
package com.melrozo.spamblocker

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.melrozo.app
import com.melrozo.contacts
import com.melrozo.eventually
import com.melrozo.flushAutoReply
import com.melrozo.notifications
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.renlebex.truly_sms_request.TrulySmsRequest
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony.ShadowSms

@RunWith(RobolectricTestRunner::class)
class AutoReplyTest {
    private val number = "+1 415 555 0123"
    private val now = System.currentTimeMillis()
    private lateinit var server: HttpServer
    /**
     * Send requests the fake family SMS app received, in arrival order.
     */
    private val asked = mutableListOf<Intent>()

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        server = VoicemailServer.start(0)
    }

    @After fun stopServer() = server.stop(0)

    /**
     * Later pairs override the defaults because map plus replaces keys; path is appended to the
     * server URL, as /missing is below.
     */
    private fun configure(vararg settings: Pair<String, Any>, path: String = "") = AutoReply.configure(app,
        mapOf("enabled" to true, "server" to "http://127.0.0.1:${server.address.port}$path") + settings)

    /** The family's SMS app, as default SMS app, answering its requests with [code]. */
    private fun familySmsApp(code: Int?) {
        ShadowSms.setDefaultSmsPackage(AutoReply.SMS_APP)
        // With a null code no receiver is registered, so the ordered broadcast ends with no app
        // having answered.
        if (code != null) app.registerReceiver(object : BroadcastReceiver() {
            // askOurs's final receiver reads this resultCode, so 1 tells AutoReply the app took
            // the request.
            override fun onReceive(context: Context, intent: Intent) { asked += intent; resultCode = code }
        }, IntentFilter(TrulySmsRequest.ACTION_SEND), Context.RECEIVER_EXPORTED)
    }

    private fun missed(at: Long) {
        AutoReply.called(app, number, null, at, true, "phone")
        flushAutoReply()
    }

    /**
     * takePending hands back the pending pairs as a JSON array string and empties them, as the
     * first test checks.
     */
    private fun pairs() = JSONArray(AutoReply.takePending(app))

    @Test fun aMissedCallTextsTheLinkThroughTheFamilySmsApp() {
        familySmsApp(1)
        configure()
        missed(now)
        eventually { asked.isNotEmpty() }
        val pair = pairs().getJSONObject(0)
        assertEquals(number, asked.single().getStringExtra("number"))
        assertTrue(asked.single().getStringExtra("text")!!.endsWith(pair.getString("callerUrl")))
        assertTrue(pair.has("textedAt") && pair.getString("pickupToken").isNotEmpty())
        // No notification when the family app accepted, and a second takePending gives "[]"
        // because the first one drained the list.
        assertTrue(notifications().isEmpty())
        assertEquals("[]", AutoReply.takePending(app))
    }

    @Test fun unansweredANotificationOffersTheLink() {
        familySmsApp(null)
        configure("message" to "Call me back: {url}")
        missed(now)
        val pair = pairs().getJSONObject(0)
        eventually { notifications().isNotEmpty() }
        // The fallback notification's tap opens an SMS composer whose body is the message with
        // {url} replaced by the pair's caller URL.
        val tap = shadowOf(notifications().single().contentIntent).savedIntent
        assertEquals(Intent.ACTION_SENDTO, tap.action)
        assertEquals("smsto", tap.data!!.scheme)
        assertEquals("Call me back: " + pair.getString("callerUrl"), tap.getStringExtra("sms_body"))
    }

    @Test fun oneTextForANumberInThirtyMinutesUnlessSentNow() {
        configure()
        // Ten minutes apart, so the second missed call falls inside the window and adds no pair.
        missed(now - 10 * 60_000)
        missed(now)
        assertEquals(1, pairs().length())
        // pairs() just drained the list, so the 1 checked next is a new pair that sendLinkNow made
        // inside the window.
        AutoReply.sendLinkNow(app, number, now)
        flushAutoReply()
        assertEquals(1, pairs().length())
    }

    @Test fun aServerErrorLeavesTheWindowOpen() {
        configure(path = "/missing")
        // This upload goes to /missing and yields no pair; ten minutes later the next call still
        // yields one, so the failure did not start the window.
        missed(now - 10 * 60_000)
        assertEquals(0, pairs().length())
        configure()
        missed(now)
        assertEquals(1, pairs().length())
    }

    @Test fun theBusyTextGoesOnceInThirtyMinutes() {
        familySmsApp(1)
        configure("busyOn" to true)
        assertTrue(AutoReply.busyOn(app))
        assertEquals(AutoReply.SMS_APP, AutoReply.defaultSms(app))
        // One number's second busy call a minute later sends nothing, and another number gets the
        // newly set message: two requests in all.
        AutoReply.busy(app, number, null, now)
        AutoReply.busy(app, number, null, now + 60_000)
        flushAutoReply()
        configure("busyMessage" to "Driving, call you soon")
        AutoReply.busy(app, "212 555 0199", null, now)
        flushAutoReply()
        eventually { asked.size == 2 }
        // The first text is AutoReply.BUSY_TEXT because no busyMessage was set yet.
        assertEquals(listOf(AutoReply.BUSY_TEXT, "Driving, call you soon"), asked.map { it.getStringExtra("text") })
    }

    @Test fun settingsRecentCallsAndContactLookUps() {
        app.getSharedPreferences("voicemail_auto_reply", Context.MODE_PRIVATE).edit().putString("straightMode", "unknown").commit()
        assertEquals(AutoReply.StraightRules(false, false, true, false), AutoReply.straightRules(app))
        // enabled as the string "yes" is expected to leave AutoReply disabled, and the entry
        // "none" yields no straight number.
        AutoReply.configure(app, mapOf("enabled" to "yes", "straightAll" to true, "straightNumbers" to listOf("(415) 555-0123", "none")))
        assertEquals(AutoReply.StraightRules(true, false, false, false), AutoReply.straightRules(app))
        assertEquals(setOf("4155550123"), AutoReply.straightNumbers(app))
        assertFalse(AutoReply.enabled(app))

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The first name has one number in two formats and the name look-up returns it; the second
        // name has two distinct numbers, so its look-up gives null.
        contacts("Pat" to "+1 415 555 0123", "Pat" to "(415) 555-0123", "Sam" to "212 555 0199", "Sam" to "212 555 0100")
        assertEquals("+1 415 555 0123", AutoReply.numberFor(app, "Pat"))
        assertNull(AutoReply.numberFor(app, "Sam"))
        assertTrue(AutoReply.inContacts(app, "4155550123"))
        assertFalse(AutoReply.inContacts(app, "2125550123"))

        // A call with only a name resolves through the contacts; the call from two days ago is
        // expected to be left out of recent calls.
        AutoReply.called(app, null, "Pat", now, false, "screening")
        AutoReply.called(app, "212 555 0199", null, now - 2 * 24 * 3600_000L, false, "screening")
        flushAutoReply()
        assertEquals("+1 415 555 0123", AutoReply.recentCalls(app).single()["number"])
    }
}
