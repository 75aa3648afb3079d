package com.melrozo.spamblocker

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.telecom.Call
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * Who is calling: the caller's name, the live caller notification while a call rings, and the
 * last screened call for the app's screens.
 */
object CallerId {
    private const val TAG = "CallerId"
    private const val PREFS = "caller_id"
    private const val CHANNEL = "caller_id"
    private const val NOTIFICATION_TAG = "ringing"

    /** [contact] is true when [name] came from the contacts. */
    data class Identity(val name: String?, val contact: Boolean)

    /** The contact's name for [number], else the name the network gives, else none. */
    fun identify(context: Context, details: Call.Details, number: String?): Identity {
        if (number != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED) {
            val name = context.contentResolver.query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null,
            )?.use { if (it.moveToFirst()) it.getString(0) else null }
            if (!name.isNullOrBlank()) return Identity(name, true)
        }
        return Identity(details.callerDisplayName?.takeIf { it.isNotBlank() }, false)
    }

    /** The live caller notification, one for each number, with a "Send voicemail link" action. */
    fun ringing(context: Context, number: String, identity: Identity, reason: String?) {
        val nm = context.getSystemService(NotificationManager::class.java)
        if (nm?.getNotificationChannel(CHANNEL) == null) {
            nm?.createNotificationChannel(NotificationChannel(CHANNEL, "Caller ID", NotificationManager.IMPORTANCE_HIGH))
        }
        val id = AutoReply.digits(number).hashCode()
        val send = Intent(MissedCallReceiver.ACTION_SEND_LINK).setClass(context, MissedCallReceiver::class.java)
            .putExtra("number", number).putExtra("at", System.currentTimeMillis())
        val pending = PendingIntent.getBroadcast(context, id, send,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(identity.name ?: number)
            .setContentText(reason ?: number)
            .addAction(0, "Send voicemail link", pending)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .build()
        try { NotificationManagerCompat.from(context).notify(NOTIFICATION_TAG, id, n) }
        catch (e: SecurityException) { Log.w(TAG, "notify: $e") }
    }

    /** Removes [number]'s live caller notification. */
    fun ended(context: Context, number: String) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_TAG, AutoReply.digits(number).hashCode())
    }

    /** Keeps the last screened call, where the app's screens read it. */
    fun writeLast(context: Context, number: String?, identity: Identity, reason: String?, at: Long) {
        val last = JSONObject().put("number", number ?: "").put("name", identity.name ?: "")
            .put("contact", identity.contact).put("reason", reason ?: "").put("at", at)
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("last", last.toString()).apply()
    }
}
