/*
 * Shared Robolectric helpers for the tests: the application, a polling wait that drains the main
 * looper, a flush of AutoReply's worker, a builder for incoming call details, a fake Flutter
 * engine, and fake content providers including contacts. eventually underlies both flushAutoReply
 * and Engine.call, so a stuck background task shows up as a ten-second "timed out" failure rather
 * than a hang.
 */
package com.melrozo

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.ParcelableCall
import android.telecom.TelecomManager
import com.melrozo.spamblocker.AutoReply
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [done] holds, for work that other threads finish. */
fun eventually(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < until) { "timed out" }
        // Each round idles the main looper, which delivers posted callbacks and broadcasts the
        // awaited work may need.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Delivers what the main looper holds, then waits until AutoReply's worker has run every task queued so far. */
fun flushAutoReply() {
    shadowOf(Looper.getMainLooper()).idle()
    var done = false
    // done is set from the callback, which may run on another thread, so eventually polls it.
    AutoReply.sendLinkNow(app, "", 0) { done = true }
    eventually { done }
}

fun notifications(): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

/** An incoming call's details, as telecom hands them to the screening service. */
fun incoming(number: String?, presentation: Int = TelecomManager.PRESENTATION_ALLOWED, verification: Int = 0,
             name: String? = null, direction: Int = Call.Details.DIRECTION_INCOMING): Call.Details =
    Call.Details.createFromParcelableCall(ParcelableCall.ParcelableCallBuilder()
        .setId("call").setHandle(number?.let { Uri.fromParts("tel", it, null) }).setHandlePresentation(presentation)
        .setCallerNumberVerificationStatus(verification).setCallerDisplayName(name).setCallDirection(direction)
        .setCannedSmsResponses(emptyList()).setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
        .createParcelableCall())

/**
 * Compared by identity, this is what Engine.call returns when the plugin answers notImplemented.
 */
val NOT_IMPLEMENTED = Any()

/** Plays the Flutter engine: attaches [plugin] and sends calls on [channel]. */
class Engine(plugin: FlutterPlugin, private val channel: String) {
    private val messenger = BinaryMessenger()

    init { plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger)) }

    fun call(method: String, arguments: Map<String, Any?>? = null): Any? {
        // Starting from the messenger leaves null free to be a real success result; the wait ends
        // once any callback replaces it.
        var answer: Any? = messenger
        messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            // Errors come back as an AssertionError value rather than being thrown, so callers can
            // print or compare them.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = AssertionError(errorMessage) }
            override fun notImplemented() { answer = NOT_IMPLEMENTED }
        })
        eventually { answer !== messenger }
        return answer
    }
}

/** Another app's content provider under [authority], answering each query with [rows]. */
fun provide(authority: String, rows: (Uri, Array<out String>?, Array<out String>?) -> Cursor?) =
    ShadowContentResolver.registerProviderInternal(authority, object : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                           selectionArgs: Array<out String>?, sortOrder: String?) = rows(uri, projection, selectionArgs)
        override fun getType(uri: Uri): String? = null
        // Only query answers; inserts return null, and deletes and updates change nothing.
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    })

/** The contacts, (name, number) each, for look-ups by number and by name; a contact's id is its name's place. */
fun contacts(vararg entries: Pair<String, String>) = provide("com.android.contacts") { uri, projection, args ->
    val names = entries.map { it.first }.distinct()
    MatrixCursor(projection).apply {
        for ((name, number) in entries) {
            // A name look-up carries the name as the first selection argument; a number look-up
            // carries it as the URI's last segment, compared through AutoReply.digits on both
            // sides.
            val match = if (args != null) name == args[0]
                        else AutoReply.digits(number) == AutoReply.digits(uri.lastPathSegment.orEmpty())
            // Any column other than _id and display_name gets the number; _id is the name's index
            // among distinct names, so two entries with one name share an id.
            if (match) addRow(projection!!.map { if (it == "_id") names.indexOf(name) else if (it == "display_name") name else number })
        }
    }
}
