package com.melrozo.spamblocker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import org.json.JSONArray
import org.json.JSONObject

/**
 * Call-outcome detector. When a call arrives we record it; a connect (OFFHOOK) marks those calls
 * answered; going IDLE with calls still unmarked means they were missed and they are reported.
 * A 15-minute window ages out stale entries.
 */
object MissedCalls {
    private const val PREFS = "voicemail_missed_calls"
    private const val WATCHED = "watched"
    /**
     * 15 × 60,000 = 900,000 ms.
     */
    private const val WATCH_MS = 15 * 60_000L
    private const val TAG = "MissedCalls"

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun canReadState(ctx: Context) =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED

    /** "Is the phone idle right now?" — true = calm, false = in a call, null = can't tell. */
    private fun idle(ctx: Context): Boolean? = try {
        if (!canReadState(ctx)) {
            null
        } else {
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // A missing TelephonyManager counts as busy (false), so watch records nothing.
            tm != null && tm.callState == TelephonyManager.CALL_STATE_IDLE
        }
    } catch (e: Exception) {
        null
    }

    /**
     * A call was just screened: record it so the next phone-state change can tell whether it was
     * answered. Only watches when the phone is known to be idle, so a connect on another call
     * can't be mistaken for this caller's answer. No-op if READ_PHONE_STATE isn't granted.
     */
    @Synchronized
    fun watch(
        ctx: Context,
        number: String?,
        name: String?,
        at: Long,
        spam: Boolean,
    ) {
        if (number.isNullOrBlank()) return
        if (idle(ctx) != true) return // in a call (or can't tell) -> don't risk a misread on connect
        val watched = read(ctx)
        watched.put(JSONObject().apply {
            put("number", number)
            put("name", name ?: "")
            put("at", at)
            put("spam", spam)
            put("answered", false)
        })
        write(ctx, watched)
    }

    /** Handle a phone-state transition. Calls [done] once any missed-call pushes finish. */
    @Synchronized
    fun stateChanged(ctx: Context, state: String?, done: () -> Unit) {
        val watched = read(ctx)
        when (state) {
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                for (i in 0 until watched.length()) {
                    // Every watched entry is marked, whichever call connected. This is why watch
                    // only records while the phone is idle.
                    watched.optJSONObject(i)?.put("answered", true)
                }
                write(ctx, watched)
                done()
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                // The list is cleared before any pushes start, so a repeated IDLE broadcast finds
                // nothing and can't report the same calls twice.
                write(ctx, JSONArray()) // idle means no active calls left
                val now = System.currentTimeMillis()
                val all = (0 until watched.length()).mapNotNull { watched.optJSONObject(it) }
                // The calls are over: end their live-call notifications, answered or not, however
                // long ago they came in.
                all.forEach { CallerId.ended(ctx, it.optString("number")) }
                // Entries older than WATCH_MS are not reported. A call watched 16 minutes before
                // IDLE is ended but not reported.
                val calls = all.filter { now - it.optLong("at") < WATCH_MS }
                val missed = calls.filter { !it.optBoolean("answered") }
                if (missed.isEmpty()) {
                    done()
                    return
                }
                // The count is at least 1 here, so done runs exactly once, after the last push
                // completes.
                var remaining = missed.size
                missed.forEach { c ->
                    val nm = c.optString("name").ifBlank { null }
                    AutoReply.called(ctx, c.optString("number"), nm, c.optLong("at"), missed = true, source = "screening", spam = c.optBoolean("spam")) {
                        // Callbacks may arrive on other threads. This locks the same object
                        // monitor as the @Synchronized methods.
                        synchronized(this) {
                            remaining--
                            if (remaining == 0) done()
                        }
                    }
                }
            }
            else -> done()
        }
    }

    private fun read(ctx: Context): JSONArray = try {
        // Missing or corrupt stored JSON reads as an empty list, so nothing is reported.
        JSONArray(prefs(ctx).getString(WATCHED, "[]") ?: "[]")
    } catch (e: Exception) {
        JSONArray()
    }

    private fun write(ctx: Context, a: JSONArray) {
        // apply writes to disk later but updates the in-memory prefs at once, so the next read
        // sees this list.
        prefs(ctx).edit().putString(WATCHED, a.toString()).apply()
    }
}
