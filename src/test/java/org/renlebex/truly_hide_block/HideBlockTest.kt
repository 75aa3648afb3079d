/*
 * Tests HideBlock's per-number rules and its log of caught texts and calls, reached three ways:
 * the plugin's method channel, a content provider at HideBlock.uri, and HideBlockGate as an
 * IncomingGate. rule builds the JSON form that merge takes. lastText reads the last SMS sent
 * through Robolectric's SmsManager shadow, which is how the busy reply shows.
 */
package org.renlebex.truly_hide_block

import android.app.role.RoleManager
import android.content.ContentValues
import android.telephony.SmsManager
import com.melrozo.Engine
import com.melrozo.NOT_IMPLEMENTED
import com.melrozo.app
import com.melrozo.eventually
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.renlebex.truly_telephony.IncomingGate
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowRoleManager

@RunWith(RobolectricTestRunner::class)
class HideBlockTest {
    private val number = "+1 (415) 555-0123"
    /**
     * This is the bare ten digits of number; the test expects rules, the log and deletes to be
     * keyed by this form.
     */
    private val key = "4155550123"

    private fun rule(mode: String, updatedAt: Long, busy: Boolean = false) = JSONObject()
        .put("key", key).put("number", number).put("name", "Pat").put("mode", mode)
        .put("busy", busy).put("updatedAt", updatedAt).put("busySentAt", 0L)

    private fun lastText() = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams

    @Suppress("UNCHECKED_CAST")
    @Test fun theChannelSetsRulesAndReadsLogAndStatus() {
        val engine = Engine(TrulyHideBlockPlugin(), "melrozo/hide_block")
        assertNull(engine.call("set", mapOf("number" to number, "name" to "Pat", "mode" to "block", "busy" to false)))
        engine.call("set", mapOf("number" to "212 555 0199", "mode" to "none"))
        val rules = engine.call("rules") as List<Map<String, Any?>>
        assertEquals(listOf(key to "block"), rules.map { it["key"] to it["mode"] })
        HideBlock.onText(app, number, "hello", 5)
        val log = engine.call("log") as List<Map<String, Any?>>
        assertEquals(listOf(listOf("text", "block", "hello", app.packageName)),
            log.map { listOf(it["kind"], it["mode"], it["body"], it["app"]) })
        val status = (engine.call("status") as List<Map<String, Any?>>).single()
        assertEquals(app.packageName to "Spam Shield + Voicemail", status["app"] to status["label"])
        assertNull(engine.call("clearLog", mapOf("key" to key)))
        assertEquals(emptyList<Any>(), engine.call("log"))
        assertSame(NOT_IMPLEMENTED, engine.call("unknown"))
    }

    @Test fun theProviderAnswersRulesLogAndStatusAndTakesInsertsAndDeletes() {
        val resolver = app.contentResolver
        resolver.insert(HideBlock.uri(app.packageName, "rules"), ContentValues().apply {
            put("key", key); put("number", number); put("name", "Pat"); put("mode", "hide")
            put("busy", 1); put("updatedAt", 10L); put("busySentAt", 0L)
        })
        resolver.query(HideBlock.uri(app.packageName, "rules"), null, null, null, null)!!.use {
            it.moveToFirst()
            // The row is read as key, number, name, mode and busy by column index, and the busy 1
            // comes back as the text "1".
            assertEquals(listOf(key, "hide", "1"), listOf(it.getString(0), it.getString(3), it.getString(4)))
        }
        HideBlock.onCall(app, number, 20, playBusyTone = false)
        // A text from a number with no rule is not logged, hence the count of 1 below.
        HideBlock.onText(app, "212 555 0199", "not covered", 21)
        resolver.query(HideBlock.uri(app.packageName, "log"), null, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("call" to 20L, it.getString(it.getColumnIndex("kind")) to it.getLong(it.getColumnIndex("at")))
        }
        // The selection argument is taken as a key: it deletes that key's one entry, and an empty
        // one deletes none.
        assertEquals(1, resolver.delete(HideBlock.uri(app.packageName, "log"), key, null))
        assertEquals(0, resolver.delete(HideBlock.uri(app.packageName, "log"), "", null))
        Shadow.extract<ShadowRoleManager>(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        resolver.query(HideBlock.uri(app.packageName, "status"), null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(listOf(1, 0, 0), (2..4).map(it::getInt))
        }
    }

    @Test fun theGateAppliesRulesToTextsAndCalls() {
        val gate: IncomingGate = HideBlockGate
        assertNull(gate.call(app, number, 1))
        HideBlock.setRule(app, number, "Pat", "hide", busy = true)
        // A rule set with a formatted number also matches the bare digits of a text.
        assertEquals("hide", gate.text(app, "4155550123", "hi", 2))
        assertEquals("hide", gate.call(app, number, 3))
        // Both catches are logged, oldest first.
        assertEquals(listOf("text", "call"), HideBlock.log(app).map { it.getString("kind") })
        gate.hiddenCallEnded(app, number, System.currentTimeMillis())
        // The busy reply is awaited with eventually, because the test lets it arrive later.
        eventually { lastText() != null }
        assertEquals(number, lastText().destinationAddress)
    }

    @Test fun aNewerRuleWinsAndNoneLiftsIt() {
        HideBlock.merge(app, rule("block", 20))
        HideBlock.merge(app, rule("hide", 10))
        // merge keeps the rule with the larger updatedAt, so 20 beats the 10 that was merged after
        // it.
        assertEquals("block", HideBlock.modeOf(app, number))
        HideBlock.merge(app, rule("none", 30))
        // A newer "none" lifts the rule: there is no mode and a call passes with null, yet the
        // rule stays stored.
        assertNull(HideBlock.modeOf(app, number))
        assertNull(HideBlock.onCall(app, number, 40))
        assertEquals("none", HideBlock.rules(app).single().getString("mode"))
        // A null number has no mode.
        assertNull(HideBlock.modeOf(app, null))
    }

    @Test fun aBusyRuleTextsAtMostOnceADay() {
        HideBlock.merge(app, rule("block", 1, busy = true))
        val day = 24 * 3600_000L
        // busySentAt starts at 0 and this call ends one day of 86,400,000 ms later, so a reply
        // goes out.
        HideBlock.hiddenCallEnded(app, number, day)
        assertTrue(lastText().text.isNotEmpty())
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams()
        HideBlock.hiddenCallEnded(app, number, 2 * day - 1)
        // The shadow was cleared first, so null here proves no reply went out one millisecond
        // short of a day after the first.
        assertNull(lastText())
        HideBlock.hiddenCallEnded(app, number, 2 * day)
        // At exactly one day after the last reply, a new one is sent.
        assertEquals(number, lastText().destinationAddress)
    }
}
