/*
 * Exposes a Flutter method channel that lets Dart ask about other Android apps: whether a package
 * can be launched, launching it, opening its store listing, and reporting or opening the default
 * messaging app. The handler is registered when the engine attaches and cleared when it detaches.
 * Each call reads an "id" argument, is routed by method name, and is answered through
 * result.success, or notImplemented for unknown names. Every launch goes through start, which
 * turns a missing or forbidden activity into false instead of an exception.
 */
package com.melrozo.truly_apps

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

class TrulyAppsPlugin : FlutterPlugin {
    /**
     * Kept so detach can unregister the handler; it is null before attach and after detach.
     */
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val context = binding.applicationContext
        val ch = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel = ch
        ch.setMethodCallHandler { call, result ->
            val id = call.argument<String>("id").orEmpty()
            // A missing "id" arrives here as the empty string, so "installed", "open" and "store"
            // answer false rather than failing.
            when (call.method) {
                "installed" -> result.success(launchIntent(context, id) != null)
                "open" -> result.success(open(context, id))
                "store" -> result.success(store(context, id))
                "defaultSms" -> result.success(
                    try {
                        // Any exception is swallowed and sent to Dart as null, so callers cannot
                        // tell a failed lookup from having no default app.
                        Telephony.Sms.getDefaultSmsPackage(context)
                    } catch (_: Exception) {
                        null
                    },
                )
                "openSms" -> result.success(openSms(context))
                "openTexts" -> {
                    val intent = launchIntent(context, id)
                    // A package without a launch intent answers false without trying any launch.
                    val started = if (intent == null) {
                        false
                    } else {
                        // NEW_TASK is required because the activity is started from the
                        // application context, not from an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // The address is attached whenever it is present, even if empty; the body
                        // is attached only when non-empty, so body "" leaves sms_body unset.
                        call.argument<String>("address")?.let {
                            intent.putExtra("smsAddress", it)
                        }
                        call.argument<String>("body")?.takeIf { it.isNotEmpty() }?.let {
                            intent.putExtra("sms_body", it)
                        }
                        start(context, intent)
                    }
                    result.success(started)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    private fun launchIntent(context: Context, id: String): Intent? {
        // An empty id returns null before PackageManager is consulted.
        if (id.isEmpty()) return null
        return context.packageManager.getLaunchIntentForPackage(id)
    }

    private fun open(context: Context, id: String): Boolean {
        val intent = launchIntent(context, id) ?: return false
        return start(context, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun store(context: Context, id: String): Boolean {
        if (id.isEmpty()) return false
        val market = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$id"),
        ).setPackage("com.android.vending").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The store-app intent is pinned by setPackage; if that package is absent, start returns
        // false and the web listing URL is tried with any handler.
        if (start(context, market)) return true
        val web = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=$id"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return start(context, web)
    }

    private fun openSms(context: Context): Boolean {
        val home = Intent.makeMainSelectorActivity(
            Intent.ACTION_MAIN,
            Intent.CATEGORY_APP_MESSAGING,
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // This opens the messaging app's home screen; only if no app matches does it fall back to
        // an empty smsto compose screen.
        if (start(context, home)) return true
        val compose = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return start(context, compose)
    }

    /**
     * Only these two exceptions become false; any other exception propagates to the channel
     * handler.
     */
    private fun start(context: Context, intent: Intent): Boolean {
        return try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }

    companion object {
        /**
         * Must match the channel name used on the Dart side.
         */
        const val CHANNEL = "melrozo/apps"
    }
}
