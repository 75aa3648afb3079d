/*
 * Robolectric tests of SpamFilter's verdicts, its binary number list, its number normalisation and
 * its call log. Each verdict goes through decide, which configures the filter and then asks about
 * a built incoming call. writeList writes a list file in the layout the list tests expect the
 * filter to read.
 */
package com.melrozo.spamblocker

import android.Manifest
import android.telecom.Connection
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import com.melrozo.app
import com.melrozo.contacts
import com.melrozo.incoming
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpamFilterTest {
    private fun decide(number: String?, settings: Map<String, Any> = emptyMap(),
                       presentation: Int = TelecomManager.PRESENTATION_ALLOWED, verification: Int = 0): SpamFilter.Verdict {
        // settings follow the default in the sum, so a map with "enabled" false overrides it.
        SpamFilter.configure(app, mapOf("enabled" to true) + settings)
        return SpamFilter.decide(app, incoming(number, presentation, verification), number)
    }

    /** A TSL1 list: magic, count and build time, then each number's gap as a varint and its score. */
    private fun writeList(built: Long, vararg entries: Pair<Long, Int>, cut: Int = 0) {
        val out = ByteArrayOutputStream()
        out.write("TSL1".toByteArray())
        // Count and build time take four bytes each, lowest byte first, so a count of 2 is written
        // 02 00 00 00.
        for (v in listOf(entries.size.toLong(), built)) for (i in 0..3) out.write((v shr (8 * i)).toInt() and 0xFF)
        var last = 0L
        for ((number, score) in entries) {
            // Each number is stored as its gap from the one before, so entries must come in
            // ascending order; the first gap is the whole number.
            var gap = number - last
            last = number
            // Seven bits go in each byte, lowest group first, with the high bit set on all but the
            // last byte: a gap of 200 is written 0xC8, 0x01.
            while (gap >= 0x80) { out.write((gap and 0x7F).toInt() or 0x80); gap = gap shr 7 }
            out.write(gap.toInt())
            out.write(score)
        }
        val file = SpamFilter.listFile(app)
        // cut drops bytes from the end. In aBrokenListLeavesItEmpty, 2 bytes remove the last
        // entry's one-byte gap and its score, so the header counts an entry that is missing.
        file.writeBytes(out.toByteArray().dropLast(cut).toByteArray())
        file.setLastModified(file.lastModified() + 1000 + cut) // a new list each time
    }

    @Test fun blockAllowContactsHiddenAndSpoofed() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        contacts("Pat" to "415 555 0123")
        assertFalse(decide("4155550123", mapOf("enabled" to false, "blocked" to listOf("4155550123"))).spam)
        // The block entry is written with +1 and punctuation yet matches the bare ten digits, so
        // the test expects both sides to be compared after normalising.
        val blocked = decide("4155550123", mapOf("blocked" to listOf("+1 (415) 555-0123")))
        assertEquals("blocked" to SpamFilter.Action.BLOCK, blocked.rule to blocked.action)
        assertFalse(decide("4155550123").spam)
        // An allowed entry without its country code lets this +44 caller through, though such a
        // caller is otherwise flagged "international".
        assertFalse(decide("+44 20 7946 0000", mapOf("allowed" to listOf("2079460000"))).spam)
        assertEquals("hidden", decide(null).rule)
        val restricted = decide("2125550199", presentation = TelecomManager.PRESENTATION_RESTRICTED)
        assertEquals("hidden" to SpamFilter.Action.ALLOW, restricted.rule to restricted.action)
        val spoofed = decide("2125550199", verification = Connection.VERIFICATION_STATUS_FAILED)
        assertEquals("spoofed" to SpamFilter.Action.VOICEMAIL, spoofed.rule to spoofed.action)
    }

    @Test fun listScoresCountByStrictness() {
        writeList(1_700_000_000, 12125550199 to 50, 12125550200 to 200)
        assertEquals(2, SpamFilter.listSize(app))
        assertEquals(1_700_000_000L, SpamFilter.builtAt)
        assertEquals(200, SpamFilter.score(app, "12125550200"))
        assertEquals(0, SpamFilter.score(app, "12125550201"))
        // At default strictness a score of 50 flags the caller, whose formatted number normalises
        // to the listed 12125550199. The list's default action is SILENCE.
        assertEquals("list" to SpamFilter.Action.SILENCE, decide("(212) 555-0199").let { it.rule to it.action })
        assertFalse(decide("212 555 0199", mapOf("strictness" to "relaxed")).spam)
        // A score of 200 stays flagged when relaxed, and the actions map replaces the list's
        // action by rule name.
        assertEquals(SpamFilter.Action.BLOCK,
            decide("212 555 0200", mapOf("strictness" to "relaxed", "actions" to mapOf("list" to "Block"))).action)
    }

    @Test fun aBrokenListLeavesItEmpty() {
        writeList(1, 12125550199 to 50)
        assertEquals(1, SpamFilter.listSize(app))
        writeList(1, 12125550199 to 50, 12125550200 to 200, cut = 2)
        // One missing entry empties the whole list rather than keeping the part that could be
        // read.
        assertEquals(0, SpamFilter.listSize(app))
        assertFalse(decide("212 555 0199").spam)
    }

    @Test fun neighbourInternationalAndTheMostRestrictiveRule() {
        val own = mapOf("ownNumber" to "(415) 555-0123")
        assertEquals("neighbour", decide("415 555 9876", own).rule)
        assertFalse(decide("415 555 0123", own).spam)
        val abroad = decide("+44 20 7946 0000")
        assertEquals("international" to SpamFilter.Action.ALLOW, abroad.rule to abroad.action)
        assertFalse(decide("+1 212 555 0199").spam)
        writeList(1, 442079460000 to 90)
        // Once the foreign number is also listed, the list rule is reported over "international",
        // whose action is ALLOW.
        assertEquals("list", decide("+44 20 7946 0000").rule)
    }

    @Test fun e164AndCountry() {
        assertEquals("14155550123", SpamFilter.e164("(415) 555-0123", "US"))
        assertEquals("14155550123", SpamFilter.e164("1 415 555 0123", "CA"))
        assertEquals("442079460000", SpamFilter.e164("020 7946 0000", "GB"))
        assertEquals("442079460000", SpamFilter.e164("011 44 20 7946 0000", "US"))
        assertEquals("442079460000", SpamFilter.e164("0044 20 7946 0000", "XX"))
        assertNull(SpamFilter.e164("555 0123 99", "US"))
        assertNull(SpamFilter.e164("020 7946 0000", "XX"))
        assertNull(SpamFilter.e164("555 01", "GB"))
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("gb")
        assertEquals("GB", SpamFilter.country(app))
    }

    @Test fun logKeepsTheNewestHundredAndNamesTheNewestEntry() {
        val verdict = SpamFilter.Verdict(SpamFilter.Action.BLOCK, "On your block list", "blocked")
        // The 101 entries, timed 0 to 100, alternate between two numbers, so the even times belong
        // to 4155551000.
        for (i in 0..100) SpamFilter.log(app, "415555${1000 + i % 2}", null, verdict, i.toLong())
        SpamFilter.nameLogged(app, "+1 415 555 1000", "Pat")
        val log = JSONArray(SpamFilter.logged(app))
        assertEquals(100, log.length())
        assertEquals(1L, log.getJSONObject(0).getLong("at"))
        assertEquals("block", log.getJSONObject(0).getString("action"))
        // Naming by a formatted number marks only the newest entry for that number, the one timed
        // 100. Unnamed entries carry an empty name.
        assertEquals(listOf("Pat"), (0 until 100).map { log.getJSONObject(it).getString("name") }.filter { it.isNotEmpty() })
        assertEquals("Pat", log.getJSONObject(99).getString("name"))
        SpamFilter.clearLog(app)
        assertEquals("[]", SpamFilter.logged(app))
    }
}
