/*
 * Counts contacts by tallying phone numbers read from the call log, the SMS provider and the MMS
 * address table, then resolving each distinct number through PhoneLookup and summing the tallies
 * per contact id. The result and its timestamp are cached as JSON in the preferences from
 * SharedFrequency.prefs, and parse reads that JSON back, so a call within the freshness window
 * skips every query. Each provider query runs inside quietly, so one failing query adds nothing
 * instead of aborting the whole count.
 */
package org.renlebex.truly_device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Telephony
import org.json.JSONObject

/**
 * The user's own call and text activity, counted per contact.
 *
 * Only addresses are read from the phone and SMS logs: no bodies, no
 * durations.
 *
 * Counting calls needs both the call-log permission and the default phone
 * role; counting texts needs both the SMS permission and the default SMS
 * role. Without them nothing is counted.
 */
object HistoryCounts {
    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private const val FRESH_MS = 5 * 60 * 1000L

    /** Counts keyed by contact id, cached for five minutes. */
    @Suppress("DEPRECATION")
    fun of(context: Context): Map<String, Long> {
        val canCalls = allowed(context, Manifest.permission.READ_CALL_LOG) &&
            DefaultRoles.isPhoneApp(context)
        val canSms = allowed(context, Manifest.permission.READ_SMS) &&
            DefaultRoles.isSmsApp(context)
        // Permissions and roles are checked before the cache, so losing both returns empty even
        // when a cached result exists.
        if (!canCalls && !canSms) return emptyMap()

        val prefs = SharedFrequency.prefs(context)
        val now = System.currentTimeMillis()
        // A missing "historyAt" reads as 0, making the difference large enough to force a fresh
        // count.
        if (now - prefs.getLong("historyAt", 0L) < FRESH_MS) {
            return parse(prefs.getString("historyJson", null))
        }

        // Raw addresses first, then one contact resolution per distinct
        // number.
        val raw = HashMap<String, Long>()
        if (canCalls) {
            quietly {
                context.contentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    arrayOf(CallLog.Calls.NUMBER),
                    null,
                    null,
                    null,
                )?.use { cur -> while (cur.moveToNext()) addAddress(raw, cur.getString(0)) }
            }
        }
        if (canSms) {
            quietly {
                context.contentResolver.query(
                    Telephony.Sms.CONTENT_URI,
                    arrayOf(Telephony.Sms.ADDRESS),
                    null,
                    null,
                    null,
                )?.use { cur -> while (cur.moveToNext()) addAddress(raw, cur.getString(0)) }
            }
            // MMS address rows go into the same raw map, so SMS and MMS occurrences of one number
            // add together.
            quietly {
                context.contentResolver.query(
                    Uri.parse("content://mms/addr"),
                    arrayOf(Telephony.Mms.Addr.ADDRESS),
                    null,
                    null,
                    null,
                )?.use { cur -> while (cur.moveToNext()) addAddress(raw, cur.getString(0)) }
            }
        }

        // A number matching several contacts adds its full tally to each, e.g. a number seen 3
        // times that matches ids 7 and 9 adds 3 to both. Two spellings of one number counted 2 and
        // 1 that both resolve to id 7 give 3.
        val counts = HashMap<String, Long>()
        for ((number, n) in raw) {
            quietly {
                context.contentResolver.query(
                    Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(number),
                    ),
                    arrayOf(ContactsContract.PhoneLookup._ID),
                    null,
                    null,
                    null,
                )?.use { cur ->
                    while (cur.moveToNext()) {
                        val id = cur.getLong(0).toString()
                        counts[id] = (counts[id] ?: 0L) + n
                    }
                }
            }
        }
        // The timestamp and JSON are written in a single edit, so they stay paired; apply commits
        // asynchronously.
        prefs.edit()
            .putLong("historyAt", now)
            .putString("historyJson", JSONObject(counts).toString())
            .apply()
        return counts
    }

    private fun addAddress(into: HashMap<String, Long>, address: String?) {
        // Addresses are trimmed; null, blank and the literal "insert-address-token" are skipped.
        val number = address?.trim().orEmpty()
        if (number.isEmpty() || number == "insert-address-token") return
        into[number] = (into[number] ?: 0L) + 1L
    }

    fun parse(json: String?): Map<String, Long> {
        // Null, empty or malformed JSON gives an empty map; a non-numeric value becomes 0 through
        // optLong.
        if (json.isNullOrEmpty()) return emptyMap()
        return try {
            val o = JSONObject(json)
            buildMap { o.keys().forEach { put(it, o.optLong(it)) } }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    private fun allowed(context: Context, permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Only Exception is caught, so an Error thrown inside the block still propagates.
     */
    private inline fun quietly(block: () -> Unit) {
        try {
            block()
        } catch (_: Exception) {
            // A failing query just contributes nothing.
        }
    }
}
