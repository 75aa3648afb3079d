package com.melrozo.spamblocker

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import org.renlebex.truly_sms_request.TrulySmsRequest

/**
 * Missed-call voicemail links: files calls, pairs a voicemail link on the
 * server and texts it to the caller, through our SMS app when it is the
 * default SMS app, else through a notification the user taps to send it.
 * Off by default; configure() turns it on.
 */
object AutoReply {
    private const val TAG = "AutoReply"
    private const val PREFS = "voicemail_auto_reply"
    private const val CALLS = "calls"
    private const val SENT = "sent"
    private const val PENDING = "pending"
    private const val CHANNEL = "voicemail_auto_reply"
    private const val FROM_APP = "Spam Shield + Voicemail"
    private const val REASON = "missed call voicemail link"
    private const val BUSY_REASON = "on the phone, call back offer"

    // Texted to a caller while the user is on the phone, unless a busy message is set.
    const val BUSY_TEXT =
        "I am currently on the phone, I should be available in ten to fifteen minutes, would that be a good time to call back? Please reply yes if so, and if not just text me the time you would like to receive a call back."

    private const val KEEP_MS = 24 * 60 * 60 * 1000L      // how long a filed call is kept
    private const val SAME_CALL_MS = 3 * 60 * 1000L        // entries for a number this close together are one call
    private const val ONE_TEXT_PER_MS = 30 * 60 * 1000L    // and at most one text to a number in this window

    const val PHONE = "com.melrozo.phone"
    const val SMS_APP = "com.melrozo.sms"

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Stores the settings handed over from the settings screen. */
    fun configure(context: Context, settings: Map<*, *>) {
        val editor = prefs(context).edit()
        // Compared with true, so a missing or non-Boolean value turns the setting off.
        editor.putBoolean("enabled", settings["enabled"] == true)
        editor.putString("message", settings["message"] as? String ?: "")
        editor.putString("server", settings["server"] as? String ?: "https://voicemail.example")
        editor.putBoolean("straightAll", settings["straightAll"] == true)
        editor.putBoolean("straightPrivate", settings["straightPrivate"] == true)
        editor.putBoolean("straightNotInContacts", settings["straightNotInContacts"] == true)
        editor.putBoolean("straightPeople", settings["straightPeople"] == true)
        // Clears the old single-mode setting so straightRules() reads the flags below.
        editor.remove("straightMode")
        // Kept as a JSON array string. Anything but a list is stored as an empty array.
        editor.putString("straightNumbers",
            JSONArray(settings["straightNumbers"] as? List<*> ?: emptyList<Any>()).toString())
        editor.putBoolean("busyOn", settings["busyOn"] == true)
        editor.putString("busyMessage", settings["busyMessage"] as? String ?: "")
        editor.apply()
    }

    /** Whether the busy auto-text is switched on. */
    fun busyOn(context: Context): Boolean =
        prefs(context).getBoolean("busyOn", false)

    /**
     * The user is on the phone and [number] is calling: files the call and,
     * at most once per number in [ONE_TEXT_PER_MS], texts the caller the busy
     * message.
     */
    fun busy(context: Context, number: String, name: String?, at: Long) {
        // The application context outlives the task, unlike an Activity passed in.
        val app = context.applicationContext
        // Runs on the serial worker, so it can't race the other read-modify-writes of the prefs.
        work.execute {
            try {
                // Filed as missed so the entry is marked replied. A later missed-call report for
                // the same call within three minutes then sends no voicemail link on top of the
                // busy text.
                if (remember(app, number, name, at, "on the phone", missed = true, spam = false)) {
                    val p = prefs(app)
                    val key = digits(number)
                    val sent = JSONObject(p.getString(SENT, "{}") ?: "{}")
                    // The "busy:" prefix gives the busy text its own 30-minute window, separate
                    // from the voicemail-link window kept under the bare digits. A number never
                    // texted reads as 0, so its first busy text always goes out.
                    if (System.currentTimeMillis() - sent.optLong("busy:$key") >= ONE_TEXT_PER_MS) {
                        sent.put("busy:$key", System.currentTimeMillis())
                        p.edit().putString(SENT, sent.toString()).apply()
                        val text = p.getString("busyMessage", "")?.takeIf { it.isNotBlank() } ?: BUSY_TEXT
                        val ours = TrulySmsRequest.oursIfDefault(app)
                        if (ours != null) {
                            TrulySmsRequest.askOurs(app, ours, number, text,
                                FROM_APP, BUSY_REASON) { given ->
                                if (given != 1) offerToSend(app, number, name, text, busy = true)
                            }
                        } else {
                            offerToSend(app, number, name, text, busy = true)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "busy: $e")
            }
        }
    }

    /**
     * Files a call and, when auto-reply is on and the call was missed, texts
     * the caller a voicemail link.
     *
     * [spam] flags blocked calls: a spam entry never texts the caller, but the
     * caller is still filed.
     *
     * [done] runs once the work on the worker thread has finished.
     */
    fun called(context: Context, number: String?, name: String?, at: Long,
               missed: Boolean, source: String, spam: Boolean = false, done: (() -> Unit)? = null) {
        val app = context.applicationContext
        // Without a usable number, look the caller's name up in the contacts.
        work.execute {
            try {
                val num = when {
                    // Fewer than seven digits (withheld or short codes) counts as no number, and
                    // the caller is looked up by name instead.
                    number != null && digits(number).length >= 7 -> number
                    name != null -> numberFor(app, name)
                    else -> null
                }
                // The call is filed even without a number, but only a known number can be texted.
                if (remember(app, num, name, at, source, missed, spam) && num != null && enabled(app)) {
                    reply(app, num, name, at)
                }
            } catch (e: Exception) { Log.w(TAG, "call: $e") } finally { done?.invoke() }
        }
    }

    /** Files the call and sends the voicemail link right away, ignoring the per-number cooldown. */
    fun sendLinkNow(context: Context, number: String, at: Long, done: (() -> Unit)? = null) {
        val app = context.applicationContext
        work.execute {
            try {
                val digits = digits(number)
                if (digits.length >= 7) {
                    // The filing result is ignored here. The link goes out regardless of the
                    // window, which it then restarts.
                    remember(app, number, null, at, "phone", missed = true, spam = false)
                    reply(app, number, null, at, force = true)
                }
            } catch (e: Exception) { Log.w(TAG, "link now: $e") } finally { done?.invoke() }
        }
    }

    /**
     * Files the call, merging repeats of the same call into one entry.
     * Returns whether to text the caller now.
     */
    @Synchronized private fun remember(ctx: Context, number: String?, name: String?, receivedAt: Long,
                                       source: String, missed: Boolean, spam: Boolean): Boolean {
        val p = prefs(ctx)
        val now = System.currentTimeMillis()
        val all = JSONArray(p.getString(CALLS, "[]") ?: "[]")
        var kept = JSONArray()
        var dup: JSONObject? = null
        val key = if (number != null) digits(number) else ""
        for (i in 0 until all.length()) {
            val o = all.optJSONObject(i) ?: continue
            // Entries older than a day are dropped on every write.
            if (now - o.optLong("at") > KEEP_MS) continue
            val same = if (key.isNotEmpty()) digits(o.optString("number")) == key
                       else o.optString("number").isEmpty() && o.optString("name") == (name ?: "")
            // A repeat is an entry for the same number (compared by its last ten digits) filed
            // within three minutes either side of this call. Only the first such entry is merged
            // into. With no digits to go on, it matches an entry that has no number and the same
            // name.
            if (same && dup == null && abs(o.optLong("at") - receivedAt) < SAME_CALL_MS) dup = o
            kept.put(o)
        }

        // A repeat of the same call is one log entry, and it may still get its
        // one text, unless it was recorded as spam or already replied to.
        val firstAndReal: Boolean
        if (dup != null) {
            val alreadyUnwanted = dup.optBoolean("spam")
            // A repeat still gets the one text if this report is a real miss and the entry was
            // never marked spam or replied. For example, a call filed on ringing and then reported
            // missed a minute later texts once and marks the entry replied, so a third report
            // stays silent.
            firstAndReal = missed && !spam && !alreadyUnwanted && !dup.optBoolean("replied")
            if (spam) dup.put("spam", true)
            if (firstAndReal) dup.put("replied", true)
            if (dup.optString("name").isEmpty() && !name.isNullOrBlank()) dup.put("name", name)
        } else {
            firstAndReal = missed && !spam
            kept.put(JSONObject().apply {
                put("number", number ?: "")
                put("name", name ?: "")
                put("at", receivedAt)
                put("source", source)
                put("spam", spam)
                put("replied", firstAndReal)
            })
        }
        // New entries go on the end, so this keeps the newest 200.
        if (kept.length() > 200) {                        // keep the prefs file small
            val trimmed = JSONArray()
            for (i in kept.length() - 200 until kept.length()) trimmed.put(kept.get(i))
            kept = trimmed
        }
        p.edit().putString(CALLS, kept.toString()).apply()
        return firstAndReal
    }

    /** The calls filed in the last [KEEP_MS]. */
    fun recentCalls(context: Context): List<Map<String, Any>> {
        val all = JSONArray(prefs(context).getString(CALLS, "[]") ?: "[]")
        val now = System.currentTimeMillis()
        return (0 until all.length()).mapNotNull { all.optJSONObject(it) }
            .filter { now - it.optLong("at") <= KEEP_MS }
            .map { mapOf("number" to it.optString("number"), "name" to it.optString("name"),
                         "at" to it.optLong("at"), "source" to it.optString("source"),
                         "spam" to it.optBoolean("spam")) }
    }

    /** At most one reply per number per [ONE_TEXT_PER_MS], unless [force] is set. */
    private fun reply(ctx: Context, number: String, name: String?, receivedAt: Long, force: Boolean = false) {
        val p = prefs(ctx)
        val key = digits(number)
        val sent = JSONObject(p.getString(SENT, "{}") ?: "{}")
        val now = System.currentTimeMillis()
        if (!force && now - sent.optLong(key) < ONE_TEXT_PER_MS) {
            return
        }

        // If the pair can't be made, this returns before the send time is stamped, so the next
        // call from this number tries again instead of waiting out the window.
        val pair = try { makePair(ctx, number) } catch (e: Exception) {
            Log.w(TAG, "pair for $number: $e")
            return
        }
        // The window starts once a pair exists, before the text goes out. A forced send also
        // restamps it.
        sent.put(key, now)
        p.edit().putString(SENT, sent.toString()).apply()

        val ours = TrulySmsRequest.oursIfDefault(ctx)
        // textedAt is recorded only when our SMS app is the default. On the notification path the
        // user may never send, so it is left out.
        keepPending(ctx, number, pair, receivedAt, texted = ours != null)
        val text = message(ctx, pair.getString("callerUrl"))
        if (ours != null) sendThroughOurs(ctx, ours, number, name, text)
        else offerToSend(ctx, number, name, text, busy = false)
    }

    private fun message(ctx: Context, url: String): String {
        val template = prefs(ctx).getString("message", "") ?: ""
        // A template without {url} is ignored as a whole, as is an empty one, so the text always
        // carries the link.
        return if (template.contains("{url}")) template.replace("{url}", url)
               else "Sorry I missed your call. Leave me a voicemail (up to 1 minute) here: $url"
    }

    private fun makePair(ctx: Context, number: String): JSONObject {
        val server = (prefs(ctx).getString("server", null) ?: "https://voicemail.example").trimEnd('/')
        val conn = URL("$server/api/voicemail/pairs").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.outputStream.use {
                it.write(JSONObject().put("number", number).toString().toByteArray())
            }
            val code = conn.responseCode
            // errorStream may be null on an error reply, which leaves the body empty.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            // error() throws IllegalStateException, which reply() catches and logs.
            if (code !in 200..299) error("server answered $code: $body")
            return JSONObject(body)
        } finally { conn.disconnect() }
    }

    /** Queues the pair for the console to pick up with takePending(). */
    @Synchronized private fun keepPending(ctx: Context, number: String, pair: JSONObject, calledAt: Long, texted: Boolean) {
        val p = prefs(ctx)
        val all = JSONArray(p.getString(PENDING, "[]") ?: "[]")
        all.put(JSONObject().apply {
            put("number", number)
            put("callerUrl", pair.optString("callerUrl"))
            put("pickupUrl", pair.optString("pickupUrl"))
            put("pickupToken", pair.optString("pickupToken"))
            put("createdAt", Instant.now().toString())
            put("expiresAt", pair.optString("expiresAt"))
            pair.optString("callerExpiresAt").takeIf { it.isNotEmpty() }?.let { put("callerExpiresAt", it) }
            // A time of zero or less is left out.
            if (calledAt > 0) put("calledAt", Instant.ofEpochMilli(calledAt).toString())
            if (texted) put("textedAt", Instant.now().toString())
        })
        p.edit().putString(PENDING, all.toString()).apply()
    }

    /** Hands over the pairs queued since the last read, then forgets them. */
    @Synchronized fun takePending(context: Context): String {
        val p = prefs(context)
        val s = p.getString(PENDING, "[]") ?: "[]"
        // Synchronized with keepPending, so a pair queued between the read and the reset can't be
        // lost.
        p.edit().putString(PENDING, "[]").apply()
        return s
    }

    /** The default SMS app, as TrulySmsRequest reports it. */
    fun defaultSms(context: Context): String? = TrulySmsRequest.defaultSms(context)

    /** Asks our SMS app to send the reply; offers it to the user if that app doesn't. */
    private fun sendThroughOurs(ctx: Context, ours: String, number: String, name: String?, text: String) {
        TrulySmsRequest.askOurs(ctx, ours, number, text,
            FROM_APP, REASON) { given ->
            if (given != 1) offerToSend(ctx, number, name, text, busy = false)
        }
        Log.i(TAG, "asked $ours to text $number")
    }

    // ---- notifications ----

    private fun channel(ctx: Context) {
        // Channels exist only from Android 8.0. Earlier versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Voicemail auto-reply",
                    NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = "Missed callers' voicemail links: sent, or ready for you to send" })
        }
    }

    /**
     * Only Android 13 and up require the runtime notification permission.
     */
    private fun canNotify(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED

    private fun who(number: String, name: String?) = if (!name.isNullOrBlank()) name else number

    /**
     * Shows a notification whose tap opens a composer with the number and
     * the text already filled in, so the user sends it with one tap.
     */
    private fun offerToSend(ctx: Context, number: String, name: String?, text: String, busy: Boolean) {
        if (!canNotify(ctx)) return
        channel(ctx)
        val intent = TrulySmsRequest.composeIntent(ctx, number, text)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The id comes from the number's last ten digits. A new offer for the same number, busy or
        // link, replaces the earlier notification, and FLAG_UPDATE_CURRENT puts the newer text
        // into the tap.
        val id = digits(number).hashCode()
        val pending = PendingIntent.getActivity(ctx, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val label = who(number, name)
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Missed call from $label")
            .setContentText(if (busy) "Text $label you're on the phone?"
                            else "Send $label your voicemail link?")
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                (if (busy) "Tap to text them:\n" else "Tap to text them a link to leave you a voicemail:\n") + text))
            .setContentIntent(pending)
            .addAction(0, if (busy) "Send text" else "Send voicemail link", pending)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()
        // The permission can be revoked between the check above and this call.
        try { NotificationManagerCompat.from(ctx).notify(id, n) }
        catch (e: SecurityException) { Log.w(TAG, "notify: $e") }
    }

    // ---- contacts ----

    private fun canReadContacts(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * A stored number for a display name, but only when the name resolves to
     * exactly one distinct number.
     */
    fun numberFor(context: Context, name: String): String? {
        if (!canReadContacts(context) || name.isBlank()) return null
        val numbers = LinkedHashSet<String>()
        var first: String? = null
        try {
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} = ?",
                arrayOf(name.trim()), null,
            )?.use { c ->
                while (c.moveToNext()) {
                    val n = c.getString(0) ?: continue
                    // Numbers are deduplicated by their last ten digits, so one number stored in
                    // two formats counts once. The first format seen is returned.
                    if (numbers.add(digits(n)) && first == null) first = n
                }
            }
        } catch (e: Exception) { Log.w(TAG, "contacts: $e") }
        // No match, or a name shared by several distinct numbers, gives null.
        return if (numbers.size == 1) first else null
    }

    /** The one number behind a contact URI, with the same exactly-one rule as numberFor. */
    fun numberForContactUri(context: Context, uri: String): String? {
        if (!canReadContacts(context)) return null
        val numbers = LinkedHashSet<String>()
        var first: String? = null
        return try {
            // Resolves a lookup URI to the current contact URI, whose last segment is the contact
            // id.
            val lookup = ContactsContract.Contacts.lookupContact(context.contentResolver, Uri.parse(uri)) ?: return null
            val id = lookup.lastPathSegment ?: return null
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?",
                arrayOf(id), null,
            )?.use { c ->
                while (c.moveToNext()) {
                    val n = c.getString(0) ?: continue
                    if (numbers.add(digits(n)) && first == null) first = n
                }
            }
            if (numbers.size == 1) first else null
        } catch (_: Exception) { null }
    }

    /** Whether the number belongs to a contact; true when that can't be checked. */
    fun inContacts(context: Context, number: String): Boolean {
        // Unknown is treated as a contact, and so is a failed query. A null cursor counts as not
        // found.
        if (!canReadContacts(context)) return true       // can't tell
        return try {
            context.contentResolver.query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                arrayOf(ContactsContract.PhoneLookup._ID), null, null, null,
            )?.use { it.count > 0 } ?: false
        } catch (_: Exception) { true }
    }

    data class StraightRules(
        val all: Boolean,
        val withheld: Boolean,
        val notInContacts: Boolean,
        val people: Boolean,
    )

    /** The straight-to-voicemail rules, migrating the old single-mode rule. */
    fun straightRules(context: Context): StraightRules {
        val p = prefs(context)
        val oldMode = p.getString("straightMode", null)
        /**
         * The old single mode takes precedence while it is stored. configure() removes it, so the
         * four flags apply after the next save.
         */
        when (oldMode) {
            "all" -> return StraightRules(true, false, false, false)
            "unknown" -> return StraightRules(false, false, true, false)
            "chosen" -> return StraightRules(false, false, false, true)
        }
        return StraightRules(
            all = p.getBoolean("straightAll", false),
            withheld = p.getBoolean("straightPrivate", false),
            notInContacts = p.getBoolean("straightNotInContacts", false),
            people = p.getBoolean("straightPeople", false),
        )
    }

    fun enabled(context: Context): Boolean = prefs(context).getBoolean("enabled", false)

    fun straightNumbers(context: Context): Set<String> {
        val a = JSONArray(prefs(context).getString("straightNumbers", "[]") ?: "[]")
        // Entries with no digits are dropped.
        return (0 until a.length()).map { digits(a.optString(it)) }.filter { it.isNotEmpty() }.toSet()
    }

    /** Last ten digits: how we compare numbers in any format the system hands us. */
    fun digits(number: String): String =
        number.filter(Char::isDigit).takeLast(10)

    /**
     * A single thread runs every task in order, so no two read-modify-writes of the prefs overlap.
     */
    private val work: ExecutorService = Executors.newSingleThreadExecutor()
}
