/*
 * Bridges the Flutter channel "melrozo/hide_block" to HideBlock. Every call runs on one background
 * thread, so store operations are serialized, and each reply is posted back to the main thread.
 * "rules" calls pull and then returns only block and hide rules. "log" and "status" combine this
 * app's data with what each sibling's provider returns, and "clearLog" clears locally and then
 * through each sibling's provider. A sibling that fails is skipped silently, so a result can be
 * partial.
 */
package org.renlebex.truly_hide_block

import android.content.Context
import android.os.Handler
import android.os.Looper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.Executors

/** Method channel for the Hide & Block module. */
class TrulyHideBlockPlugin : FlutterPlugin {
    private var channel: MethodChannel? = null
    /**
     * Having a single thread means channel calls run one at a time, in the order they arrive.
     */
    private val work = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val ctx = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "melrozo/hide_block").apply {
            setMethodCallHandler { call, result ->
                // Work runs on a background executor; replies are posted
                // back to the main thread.
                work.execute {
                    val value = try {
                        when (call.method) {
                            "set" -> {
                                // A missing number becomes "" and a missing mode becomes "none".
                                // The Dart side receives null on success.
                                HideBlock.setRule(
                                    ctx,
                                    call.argument<String>("number") ?: "",
                                    call.argument<String?>("name"),
                                    call.argument<String>("mode") ?: "none",
                                    call.argument<Boolean>("busy") ?: false,
                                )
                                null
                            }
                            "rules" -> {
                                // pull is called before the read, so the rules that follow already
                                // include its effect.
                                HideBlock.pull(ctx)
                                HideBlock.rules(ctx)
                                    // only block and hide rules are reported
                                    .filter { it.optString("mode") == "block" || it.optString("mode") == "hide" }
                                    .map(::toMap)
                            }
                            "log" -> log(ctx)
                            "status" -> status(ctx)
                            "clearLog" -> {
                                // clear this app's log and every sibling's
                                val key = call.argument<String?>("key")
                                // The same key is sent to each sibling as the delete selection. A
                                // null key therefore means "clear all" both here and in the
                                // siblings.
                                HideBlock.clearLog(ctx, key)
                                for (sib in HideBlock.SIBLINGS) {
                                    if (sib == ctx.packageName) continue
                                    try {
                                        // Each sibling is wrapped on its own, so one that is
                                        // missing or refuses the call does not stop the others.
                                        ctx.contentResolver.delete(HideBlock.uri(sib, "log"), key, null)
                                    } catch (_: Exception) {}
                                }
                                null
                            }
                            else -> NOT_IMPLEMENTED
                        }
                    } catch (e: Exception) {
                        // Any exception from the dispatch becomes a Dart error with code
                        // "hide_block". The early return skips the success post, so the result is
                        // answered only once.
                        main.post { result.error("hide_block", e.message, null) }
                        return@execute
                    }
                    // An identity check against the sentinel tells an unknown method apart from a
                    // method that legitimately returns null.
                    main.post { if (value === NOT_IMPLEMENTED) result.notImplemented() else result.success(value) }
                }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Removing the handler stops new calls. shutdown lets tasks already queued finish.
        channel?.setMethodCallHandler(null); channel = null
        work.shutdown()
    }

    /**
     * JSONObject.NULL is turned into Kotlin null so the codec sends null, and other values pass
     * through unchanged. For example, {"name": NULL, "mode": "hide"} becomes {name=null,
     * mode=hide}.
     */
    private fun toMap(o: org.json.JSONObject) =
        o.keys().asSequence().associateWith { k -> o.opt(k).let { if (it == org.json.JSONObject.NULL) null else it } }

    private fun log(ctx: Context): List<Map<String, Any?>> {
        val entries = HideBlock.log(ctx).map(::toMap).toMutableList()
        for (sib in HideBlock.SIBLINGS) {
            if (sib == ctx.packageName) continue
            try {
                // Sibling rows are read by column name. A column that is absent yields null, "at"
                // is read as a long and every other column as a string.
                ctx.contentResolver.query(HideBlock.uri(sib, "log"), null, null, null, null)?.use { c ->
                    while (c.moveToNext()) entries.add(HideBlockProvider.LOG_COLUMNS.associateWith { col ->
                        val i = c.getColumnIndex(col)
                        if (i < 0) null else if (col == "at") c.getLong(i) else c.getString(i)
                    })
                }
            } catch (_: Exception) {
                // sibling can't be queried — skip
            }
        }
        // This app's entries come first, followed by each sibling's in SIBLINGS order. The list is
        // not sorted or de-duplicated.
        return entries
    }

    private fun status(ctx: Context): List<Map<String, Any?>> {
        // The first element is always this app's own status. A sibling is added only when its
        // query returns at least one row.
        val out = mutableListOf<Map<String, Any?>>(HideBlock.status(ctx))
        for (sib in HideBlock.SIBLINGS) {
            if (sib == ctx.packageName) continue
            try {
                // getColumnIndexOrThrow throws when a column is absent. The catch below then skips
                // that sibling.
                ctx.contentResolver.query(HideBlock.uri(sib, "status"), null, null, null, null)?.use { c ->
                    if (c.moveToFirst()) out.add(
                        mapOf(
                            "app" to c.getString(c.getColumnIndexOrThrow("app")),
                            "label" to c.getString(c.getColumnIndexOrThrow("label")),
                            "screening" to (c.getInt(c.getColumnIndexOrThrow("screening")) == 1),
                            "dialer" to (c.getInt(c.getColumnIndexOrThrow("dialer")) == 1),
                            "sms" to (c.getInt(c.getColumnIndexOrThrow("sms")) == 1),
                        )
                    )
                }
            } catch (_: Exception) {
                // sibling can't be queried — skip
            }
        }
        return out
    }

    private companion object {
        // Sentinel result for unknown methods.
        val NOT_IMPLEMENTED = Any()
    }
}
