package org.renlebex.truly_device

import android.content.Context
import android.content.SharedPreferences

/** Where the truly_device module keeps its counts. */
object SharedFrequency {
    private const val PREFS = "truly_device_frequency"

    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
