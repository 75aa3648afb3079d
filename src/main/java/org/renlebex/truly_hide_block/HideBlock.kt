package org.renlebex.truly_hide_block

import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.util.Log
import java.util.UUID
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hide & Block rules, shared by the family's apps: a rule blocks or hides a number's calls and
 * texts, and may answer them as busy. Each app keeps the rules and its own log, and hands rule
 * changes to its siblings through their HideBlockProvider.
 */
object HideBlock {
    private const val TAG = "HideBlock"
    private const val PREFS = "hide_block"
    private const val RULES = "rules"
    private const val LOG = "log"
    private const val LOG_KEEP = 100
    private const val BUSY_TEXT_MS = 24 * 60 * 60 * 1000L  // at most one busy text a day
    private const val BUSY_TONE_MS = 3000
    private const val BUSY_TEXT = "Sorry, I'm busy and can't talk right now."

    val SIBLINGS = listOf("com.melrozo.spamblocker", "com.melrozo.phone", "com.melrozo.sms")

    val RULE_COLUMNS = arrayOf("key", "number", "name", "mode", "busy", "updatedAt", "busySentAt")

    fun uri(pkg: String, path: String): Uri = Uri.parse("content://$pkg.hide_block/$path")

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Last ten digits: a rule's key. */
    private fun key(number: String?) = number.orEmpty().filter(Char::isDigit).takeLast(10)

    private fun stored(ctx: Context) = JSONObject(prefs(ctx).getString(RULES, "{}") ?: "{}")

    fun rules(context: Context): List<JSONObject> {
        val all = stored(context)
        return all.keys().asSequence().mapNotNull { all.optJSONObject(it) }.toList()
    }

    /** Stores the rule stamped now and hands it to each installed sibling. */
    fun setRule(context: Context, number: String, name: String?, mode: String, busy: Boolean) {
        val rule = JSONObject().put("key", key(number)).put("number", number).put("name", name ?: "")
            .put("mode", mode).put("busy", busy).put("updatedAt", System.currentTimeMillis()).put("busySentAt", 0L)
        merge(context, rule)
        val values = ContentValues().apply {
            RULE_COLUMNS.forEach { put(it, rule.get(it).toString()) }
        }
        for (sib in SIBLINGS) {
            if (sib == context.packageName) continue
            try {
                context.contentResolver.insert(uri(sib, "rules"), values)
            } catch (e: Exception) {
                Log.i(TAG, "$sib: $e") // not installed
            }
        }
    }

    /** Stores [rule] unless the one stored under its key is newer. */
    @Synchronized
    fun merge(context: Context, rule: JSONObject) {
        val all = stored(context)
        val old = all.optJSONObject(rule.optString("key"))
        if (old != null && old.optLong("updatedAt") > rule.optLong("updatedAt")) return
        all.put(rule.optString("key"), rule)
        prefs(context).edit().putString(RULES, all.toString()).apply()
    }

    /** An inserted row, shaped like [RULE_COLUMNS], as a rule. */
    fun valuesToJson(values: ContentValues): JSONObject = JSONObject()
        .put("key", values.getAsString("key") ?: key(values.getAsString("number")))
        .put("number", values.getAsString("number") ?: "")
        .put("name", values.getAsString("name") ?: "")
        .put("mode", values.getAsString("mode") ?: "none")
        .put("busy", values.getAsBoolean("busy") ?: false)
        .put("updatedAt", values.getAsLong("updatedAt") ?: 0L)
        .put("busySentAt", values.getAsLong("busySentAt") ?: 0L)

    /** Merges the rules of each sibling's provider. */
    fun pull(context: Context) {
        for (sib in SIBLINGS) {
            if (sib == context.packageName) continue
            try {
                context.contentResolver.query(uri(sib, "rules"), null, null, null, null)?.use { c ->
                    while (c.moveToNext()) {
                        val values = ContentValues()
                        DatabaseUtils.cursorRowToContentValues(c, values)
                        merge(context, valuesToJson(values))
                    }
                }
            } catch (e: Exception) {
                Log.i(TAG, "$sib: $e")
            }
        }
    }

    /** The rule that blocks or hides [number], if any; "none" lifts a rule. */
    private fun active(ctx: Context, number: String?): JSONObject? {
        val key = key(number)
        if (key.isEmpty()) return null
        return stored(ctx).optJSONObject(key)?.takeIf { it.optString("mode") == "block" || it.optString("mode") == "hide" }
    }

    fun modeOf(context: Context, number: String?): String? = active(context, number)?.optString("mode")

    /** Logs a call that a rule covers and returns the rule's mode; null without a rule. */
    fun onCall(context: Context, number: String?, at: Long, spam: Boolean = false,
               playBusyTone: Boolean = true, muteDialer: Boolean = false): String? {
        val rule = active(context, number) ?: return null
        addLog(context, "call", rule, number, "", at)
        if (muteDialer) {
            try {
                context.getSystemService(TelecomManager::class.java)?.silenceRinger()
            } catch (e: SecurityException) {
                Log.w(TAG, "mute: $e")
            }
        }
        if (playBusyTone && rule.optBoolean("busy") && !spam) {
            try {
                val tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME)
                tone.startTone(ToneGenerator.TONE_SUP_BUSY, BUSY_TONE_MS)
                Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, BUSY_TONE_MS.toLong())
            } catch (e: RuntimeException) {
                Log.w(TAG, "busy tone: $e")
            }
        }
        return rule.optString("mode")
    }

    /** Logs a text that a rule covers and returns the rule's mode; null without a rule. */
    fun onText(context: Context, address: String, body: String, at: Long): String? {
        val rule = active(context, address) ?: return null
        addLog(context, "text", rule, address, body, at)
        return rule.optString("mode")
    }

    /** After a hidden call on a busy rule, texts the caller that the user is busy, once a day. */
    fun hiddenCallEnded(context: Context, number: String?, at: Long) {
        val rule = synchronized(this) {
            val rule = active(context, number)
            if (rule == null || !rule.optBoolean("busy") || at - rule.optLong("busySentAt") < BUSY_TEXT_MS) return
            merge(context, rule.put("busySentAt", at))
            rule
        }
        try {
            @Suppress("DEPRECATION")
            SmsManager.getDefault().sendTextMessage(rule.optString("number"), null, BUSY_TEXT, null, null)
        } catch (e: Exception) {
            Log.w(TAG, "busy text: $e")
        }
    }

    @Synchronized
    private fun addLog(ctx: Context, kind: String, rule: JSONObject, number: String?, body: String, at: Long) {
        val log = JSONArray(prefs(ctx).getString(LOG, "[]") ?: "[]")
        val kept = JSONArray()
        for (i in max(0, log.length() - (LOG_KEEP - 1)) until log.length()) kept.put(log.get(i))
        kept.put(JSONObject().apply {
            put("id", UUID.randomUUID().toString())
            put("kind", kind)
            put("mode", rule.optString("mode"))
            put("number", number ?: "")
            put("name", rule.optString("name"))
            put("body", body)
            put("at", at)
            put("app", ctx.packageName)
        })
        prefs(ctx).edit().putString(LOG, kept.toString()).apply()
    }

    fun log(context: Context): List<JSONObject> {
        val log = JSONArray(prefs(context).getString(LOG, "[]") ?: "[]")
        return (0 until log.length()).mapNotNull { log.optJSONObject(it) }
    }

    /** Removes the entries of rule [key], or all where it is null; returns how many went. */
    @Synchronized
    fun clearLog(context: Context, key: String?): Int {
        val all = log(context)
        val kept = all.filter { key != null && key(it.optString("number")) != key }
        prefs(context).edit().putString(LOG, JSONArray(kept).toString()).apply()
        return all.size - kept.size
    }

    fun status(context: Context): Map<String, Any?> {
        val roles = context.getSystemService(RoleManager::class.java)
        return mapOf(
            "app" to context.packageName,
            "label" to context.packageManager.getApplicationLabel(context.applicationInfo).toString(),
            "screening" to (roles?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true),
            "dialer" to (roles?.isRoleHeld(RoleManager.ROLE_DIALER) == true),
            "sms" to (roles?.isRoleHeld(RoleManager.ROLE_SMS) == true),
        )
    }

    /** Whether a sibling other than this app reports screening in its provider's status. */
    fun siblingScreens(context: Context): Boolean = SIBLINGS.any { sib ->
        sib != context.packageName && try {
            context.contentResolver.query(uri(sib, "status"), null, null, null, null)?.use { c ->
                c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow("screening")) == 1
            } == true
        } catch (e: Exception) {
            false
        }
    }
}
