package com.melrozo.spamblocker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.Connection
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File
import java.util.Locale
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Decides on this device whether an incoming call is spam, from the user's own
 * block and allow lists, the contacts, a downloaded spam list and a few pattern
 * rules, and keeps a log of the verdicts.
 */
object SpamFilter {

    private const val TAG = "SpamFilter"
    private const val PREFS = "voicemail_spam"
    private const val LOG = "log"
    private const val LOG_KEEP = 100

    const val LIST_FILE = "spam_list.tsl"

    enum class Action { ALLOW, SILENCE, VOICEMAIL, BLOCK }

    /** [spam] is true only when a rule matched, i.e. `rule != null`. */
    data class Verdict(val action: Action, val reason: String?, val rule: String?) {
        val spam get() = rule != null
    }

    private val NOT_SPAM = Verdict(Action.ALLOW, null, null)

    /** What each rule does until the user decides otherwise. */
    private val DEFAULTS = mapOf(
        "list" to Action.SILENCE,
        "spoofed" to Action.VOICEMAIL,
        "hidden" to Action.ALLOW,
        "neighbour" to Action.SILENCE,
        "international" to Action.ALLOW,
        "blocked" to Action.BLOCK,
    )

    /** Minimum list score for a number to count as spam at each strictness. */
    private fun threshold(strictness: String): Int = when (strictness) {
        "strict" -> 1
        "relaxed" -> 160
        else -> 48
    }

    // ---- settings --------------------------------------------------------

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun configure(context: Context, settings: Map<*, *>) {
        val actions = JSONObject()
        (settings["actions"] as? Map<*, *>)?.forEach { (rule, action) ->
            actions.put(rule.toString(), action.toString())
        }
        // Every key is rewritten, so a setting left out resets to its default; "enabled" is on
        // only for a Boolean true.
        prefs(context).edit()
            .putBoolean("enabled", settings["enabled"] == true)
            .putString("actions", actions.toString())
            .putString("strictness", settings["strictness"] as? String ?: "normal")
            .putString("ownNumber", settings["ownNumber"] as? String ?: "")
            .putString("blocked", JSONArray(settings["blocked"] as? List<*> ?: emptyList<Any>()).toString())
            .putString("allowed", JSONArray(settings["allowed"] as? List<*> ?: emptyList<Any>()).toString())
            .apply()
    }

    fun enabled(context: Context): Boolean = prefs(context).getBoolean("enabled", false)

    private fun action(context: Context, rule: String): Action {
        val set = try {
            // Malformed JSON is caught and gives "", which falls through to the default.
            JSONObject(prefs(context).getString("actions", "{}") ?: "{}").optString(rule)
        } catch (_: Exception) {
            ""
        }
        // Stored names match case-insensitively; a missing, unknown or unreadable value falls back
        // to DEFAULTS, then to ALLOW.
        return Action.entries.find { it.name.equals(set, ignoreCase = true) } ?: DEFAULTS[rule] ?: Action.ALLOW
    }

    /** The digits of each stored number, with empty entries dropped. */
    private fun list(context: Context, key: String): Set<String> {
        val array = JSONArray(prefs(context).getString(key, "[]") ?: "[]")
        return (0 until array.length()).map { AutoReply.digits(array.optString(it)) }
            .filter { it.isNotEmpty() }.toSet()
    }

    // ---- country codes ---------------------------------------------------

    /** Two-letter country of the SIM, the network or the locale, "US" if none fits. */
    fun country(context: Context): String {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // The telephony values are usually lowercase and may be empty; the length check skips
        // empty ones.
        return (listOfNotNull(telephony?.simCountryIso, telephony?.networkCountryIso, Locale.getDefault().country)
            .firstOrNull { it.length == 2 } ?: "US").uppercase()
    }

    /** Calling codes of the supported countries. */
    private val CODES = mapOf(
        "US" to "1", "CA" to "1", "GB" to "44", "IE" to "353", "AU" to "61", "NZ" to "64",
        "FR" to "33", "DE" to "49", "ES" to "34", "IT" to "39", "NL" to "31",
        "IN" to "91", "MX" to "52", "PH" to "63", "ZA" to "27",
    )

    private fun callingCode(country: String): String? = CODES[country]

    /**
     * The number as E.164 digits without the leading plus, or null when it is
     * too short or cannot be placed in a country.
     */
    fun e164(number: String, country: String): String? {
        val trimmed = number.trim()
        val digits = trimmed.filter { it.isDigit() }
        if (digits.length < 7) return null
        if (trimmed.startsWith("+")) return digits
        // The "00" prefix is read before the country, so it works even for a country missing from
        // CODES.
        if (digits.startsWith("00")) return digits.drop(2)
        val code = callingCode(country) ?: return null
        return when {
            // Example: "(415) 555-0123" in US gives "14155550123"; "020 7946 0000" in GB drops the
            // trunk 0 and gives "442079460000".
            code == "1" && digits.length == 10 -> "1" + digits
            code == "1" && digits.length == 11 && digits.startsWith("1") -> digits
            code == "1" && digits.startsWith("011") -> digits.drop(3)
            // Any other length under calling code 1 cannot be placed.
            code == "1" -> null
            digits.startsWith("0") -> code + digits.drop(1)
            else -> code + digits
        }
    }

    /** An international call, whatever shape the caller ID came in. */
    private fun international(number: String): Boolean {
        val trimmed = number.trim()
        // Digits are filtered first, so a "00" prefix counts even after spaces or brackets.
        return trimmed.startsWith("+") || trimmed.filter { it.isDigit() }.startsWith("00")
    }

    // ---- the spam list ---------------------------------------------------

    /** The spam list file in app-private storage. */
    fun listFile(context: Context) = File(context.applicationContext.filesDir, LIST_FILE)

    @Volatile
    private var loadedFrom: Long = -1
    @Volatile
    private var numbers = LongArray(0)
    @Volatile
    private var scores = ByteArray(0)

    /** When the loaded list was built, as stored in its header. */
    @Volatile
    var builtAt: Long = 0
        private set

    @Synchronized
    private fun ensureLoaded(context: Context) {
        val file = listFile(context)
        // The file's modified time marks which list is loaded; loadedFrom starts at -1 so the
        // first call always reads, and 0 means no file and an empty list.
        val token = if (file.exists()) file.lastModified() else 0L
        if (token == loadedFrom) return
        loadedFrom = token
        if (token == 0L) { numbers = LongArray(0); scores = ByteArray(0); return }

        try {
            val bytes = file.readBytes()
            // Header is the magic "TSL1", a little-endian entry count at offset 4 and the build
            // time at offset 8; entries start at offset 12.
            check(bytes.size >= 12 && String(bytes, 0, 4, Charsets.US_ASCII) == "TSL1") { "not a TSL1 file" }
            val count = readUint32(bytes, 4).toInt()
            val built = readUint32(bytes, 8)
            val runningNumbers = LongArray(count)
            val runningScores = ByteArray(count)
            var at = 12
            var value = 0L
            for (i in 0 until count) {
                // Each entry is a varint gap from the previous number, followed
                // by a one-byte score.
                var shift = 0
                do {
                    val byte = bytes[at++].toInt() and 0xFF
                    // Each entry's varint is a gap added to the running value, which carries over
                    // between entries, so numbers come out ascending as binarySearch needs.
                    // Example: bytes 0x96 0x01 add 0x16 + (1 shl 7) = 150 to the previous number.
                    value += (byte and 0x7F).toLong() shl shift
                    shift += 7
                } while (byte and 0x80 != 0)
                runningNumbers[i] = value
                runningScores[i] = bytes[at++]
            }
            // The arrays are swapped in only after the whole file parsed, so lookups never see a
            // half-read list.
            numbers = runningNumbers
            scores = runningScores
            builtAt = built
            Log.i(TAG, "spam list: $count numbers")
        } catch (error: Exception) {
            // A broken file leaves the list empty.
            Log.w(TAG, "spam list: $error")
            // A truncated file overruns the byte array, and a count above Int.MAX_VALUE becomes a
            // negative array size; both throw and land here.
            numbers = LongArray(0); scores = ByteArray(0)
        }
    }

    private fun readUint32(b: ByteArray, at: Int): Long =
        (b[at].toLong() and 0xFF) or
        ((b[at + 1].toLong() and 0xFF) shl 8) or
        ((b[at + 2].toLong() and 0xFF) shl 16) or
        ((b[at + 3].toLong() and 0xFF) shl 24)

    /** The list's score for [e164], or 0 when it is not listed. */
    @Synchronized
    fun score(context: Context, e164: String): Int {
        ensureLoaded(context)
        val key = e164.toLongOrNull() ?: return 0
        val index = numbers.binarySearch(key)
        // Scores are unsigned bytes, 0 to 255; a number not in the list gets -1 or lower from
        // binarySearch and scores 0.
        return if (index >= 0) scores[index].toInt() and 0xFF else 0
    }

    /** Numbers in the loaded list. */
    fun listSize(context: Context): Int {
        ensureLoaded(context)
        return numbers.size
    }

    // ---- deciding --------------------------------------------------------

    private fun inContacts(context: Context, number: String): Boolean {
        // Without the contacts permission no caller counts as a contact, so the other rules still
        // apply.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return false
        return try {
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
            context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
                ?.use { it.count > 0 } ?: false
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Collects every rule that matches the call and returns the verdict with
     * the most restrictive action.
     */
    fun decide(context: Context, details: Call.Details, number: String?): Verdict {
        if (!enabled(context)) return NOT_SPAM

        val hidden = number.isNullOrEmpty() || AutoReply.digits(number).isEmpty() ||
            details.handlePresentation == TelecomManager.PRESENTATION_UNKNOWN || details.handlePresentation == TelecomManager.PRESENTATION_RESTRICTED
        if (!hidden) {
            val digits = AutoReply.digits(number)
            // The block list is checked before contacts and the allow list, so a blocked number
            // stays blocked even if it is a contact.
            if (digits in list(context, "blocked")) return Verdict(action(context, "blocked"), "On your block list", "blocked")
            // Contacts and allowed numbers are never treated as spam.
            if (inContacts(context, number)) return NOT_SPAM
            if (digits in list(context, "allowed")) return NOT_SPAM
        }

        val matches = mutableListOf<Verdict>()
        fun add(rule: String, reason: String) = matches.add(Verdict(action(context, rule), reason, rule))

        if (hidden) {
            add("hidden", "Hidden number")
        } else {
            val country = country(context)
            val caller = e164(number, country)
            // The carrier's caller ID verification result, available from API 30.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && details.callerNumberVerificationStatus == Connection.VERIFICATION_STATUS_FAILED) {
                add("spoofed", "The carrier could not verify the number")
            }
            if (caller != null) {
                val reports = score(context, caller)
                if (reports > 0) {
                    // With "strict" the threshold is 1, so any listed number matches.
                    if (reports >= threshold(prefs(context).getString("strictness", "normal") ?: "normal")) add("list", "Reported as spam")
                }

                // Same country code, area code and exchange as the user's own number.
                val own = e164(prefs(context).getString("ownNumber", "") ?: "", country)
                // Only an 11-digit "1" number qualifies, and a call from the user's own number is
                // left out.
                if (own != null && own.length == 11 && own.startsWith("1") && caller.length == 11 && caller != own) {
                    // The first 7 digits are "1", the area code and the exchange. Example: own
                    // 14155550123 and caller 14155559876 match.
                    if (caller.substring(0, 7) == own.substring(0, 7))
                        add("neighbour", "Looks like your own number")
                }

                // An international-format number outside the user's own calling code.
                val code = callingCode(country)
                if (code != null && international(number) && !caller.startsWith(code))
                    add("international", "Unknown international number")
            }
        }

        // Enum order ALLOW < SILENCE < VOICEMAIL < BLOCK decides the winner, so reordering Action
        // changes verdicts; on a tie the rule added first wins. A matched rule set to ALLOW still
        // returns a spam verdict with action ALLOW.
        return matches.maxByOrNull { it.action.ordinal } ?: NOT_SPAM
    }

    // ---- the log ---------------------------------------------------------

    @Synchronized
    fun log(context: Context, number: String?, name: String?, verdict: Verdict, at: Long) {
        val prefs = prefs(context)
        val log = JSONArray(prefs.getString(LOG, "[]") ?: "[]")
        // Keeps the newest LOG_KEEP entries, the new one included.
        val kept = JSONArray()
        // Keeps the last LOG_KEEP - 1 old entries so the total with the new one is LOG_KEEP.
        // Example: 100 stored keeps indices 1 to 99, then appends.
        for (i in max(0, log.length() - (LOG_KEEP - 1)) until log.length()) kept.put(log.get(i))
        kept.put(JSONObject().apply {
            put("number", number ?: "")
            put("name", name ?: "")
            put("reason", verdict.reason ?: "")
            put("rule", verdict.rule ?: "")
            put("action", verdict.action.name.lowercase())
            put("at", at)
        })
        prefs.edit().putString(LOG, kept.toString()).apply()
    }

    /** Gives the newest logged entry for [number] a name, if it has none yet. */
    @Synchronized
    fun nameLogged(context: Context, number: String, name: String) {
        val prefs = prefs(context)
        val log = JSONArray(prefs.getString(LOG, "[]") ?: "[]")
        val digits = AutoReply.digits(number)
        for (i in log.length() - 1 downTo 0) {
            val entry = log.optJSONObject(i) ?: continue
            if (AutoReply.digits(entry.optString("number")) != digits) continue
            if (entry.optString("name").isEmpty()) entry.put("name", name)
            // Stops at the newest matching entry even when it already has a name.
            break // Only the newest entry for this number is touched
        }
        prefs.edit().putString(LOG, log.toString()).apply()
    }

    fun logged(context: Context): String = prefs(context).getString(LOG, "[]") ?: "[]"

    fun clearLog(context: Context) {
        prefs(context).edit().putString(LOG, "[]").apply()
    }
}
