/*
 * Exposes the HideBlock rule store to other apps through content URIs that are told apart only by
 * their last path segment: "rules", "log" or "status". A query builds an in-memory MatrixCursor
 * snapshot from HideBlock's JSON lists. An insert merges one ContentValues row into the rules, and
 * a delete clears log entries. Update always reports zero rows and getType returns null, so every
 * other operation is a no-op.
 */
package org.renlebex.truly_hide_block

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/**
 * Cross-app surface over the rule store: exposes rules, log and status,
 * accepts rule inserts and log deletes.
 */
class HideBlockProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        // Before the provider is attached there is no context, so the query returns no cursor
        // instead of throwing.
        val ctx = context ?: return null
        return when (uri.lastPathSegment) {
            "rules" -> MatrixCursor(HideBlock.RULE_COLUMNS).apply {
                // Each rule JSONObject becomes one row, and its values must stay in the same order
                // as HideBlock.RULE_COLUMNS. Keys that are absent come out as "" or 0 through the
                // opt getters. The busy flag is stored as 1 or 0 because cursors have no boolean
                // type.
                HideBlock.rules(ctx).forEach { addRow(arrayOf(
                    it.optString("key"), it.optString("number"), it.optString("name"),
                    it.optString("mode"), if (it.optBoolean("busy")) 1 else 0,
                    it.optLong("updatedAt"), it.optLong("busySentAt"))) }
            }
            "log" -> MatrixCursor(LOG_COLUMNS).apply {
                HideBlock.log(ctx).forEach { addRow(arrayOf(
                    it.optString("id"), it.optString("kind"), it.optString("mode"),
                    it.optString("number"), it.optString("name"), it.optString("body"),
                    it.optLong("at"), it.optString("app"))) }
            }
            "status" -> MatrixCursor(STATUS_COLUMNS).apply {
                val s = HideBlock.status(ctx)
                // Status is always a single row. A flag becomes 1 only when its map value is
                // exactly true; a missing or non-boolean value gives 0.
                addRow(arrayOf(s["app"], s["label"], if (s["screening"] == true) 1 else 0,
                    if (s["dialer"] == true) 1 else 0, if (s["sms"] == true) 1 else 0))
            }
            else -> null
        }
    }

    // content://…/rules — insert a rule (ContentValues shaped like RULE_COLUMNS).
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val ctx = context ?: return null
        if (uri.lastPathSegment != "rules" || values == null) return null
        // The uri is returned whether or not the merge changed anything.
        HideBlock.merge(ctx, HideBlock.valuesToJson(values))
        return uri
    }

    // content://…/log — delete this app's log entries; a blank selection clears all.
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val ctx = context ?: return 0
        if (uri.lastPathSegment != "log") return 0
        // The selection is passed through as a key, not parsed as SQL. A null or blank selection
        // becomes null.
        return HideBlock.clearLog(ctx, selection?.takeIf { it.isNotBlank() })
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun getType(uri: Uri): String? = null

    companion object {
        /**
         * The order here must match the addRow order in query, because callers in other apps read
         * these columns by name.
         */
        val LOG_COLUMNS = arrayOf("id", "kind", "mode", "number", "name", "body", "at", "app")
        val STATUS_COLUMNS = arrayOf("app", "label", "screening", "dialer", "sms")
    }
}
