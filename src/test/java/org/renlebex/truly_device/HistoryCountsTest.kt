/*
 * Tests HistoryCounts. The checks show it counting call-log, SMS and MMS rows per contact behind
 * permissions and roles, reusing a count for five minutes, and parsing a stored count map.
 */
package org.renlebex.truly_device

import android.Manifest
import android.app.role.RoleManager
import android.database.MatrixCursor
import com.melrozo.app
import com.melrozo.contacts
import com.melrozo.provide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowRoleManager

@RunWith(RobolectricTestRunner::class)
class HistoryCountsTest {
    private fun rows(vararg addresses: String) = MatrixCursor(arrayOf("address")).apply { addresses.forEach { addRow(arrayOf(it)) } }

    @Test fun countsPerContactWithPermissionAndRoleForFiveMinutes() {
        contacts("Pat" to "415 555 0123", "Pat" to "415 555 0199", "Sam" to "212 555 0100")
        provide("call_log") { _, _, _ -> rows("4155550123", " 4155550123 ", "") }
        provide("sms") { _, _, _ -> rows("4155550199", "2125550100") }
        provide("mms") { _, _, _ -> rows("insert-address-token", "4155550199") }
        val roles = Shadow.extract<ShadowRoleManager>(app.getSystemService(RoleManager::class.java))
        roles.addHeldRole(RoleManager.ROLE_DIALER)
        assertEquals(emptyMap<String, Long>(), HistoryCounts.of(app))
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS)
        // With only the dialer role, just the call log counts. The padded copy of the first number
        // matches and the empty address does not, giving 2.
        assertEquals(mapOf("0" to 2L), HistoryCounts.of(app))
        roles.addHeldRole(RoleManager.ROLE_SMS)
        // Taking the SMS role changes nothing yet, because the earlier count is reused until
        // historyAt is five minutes old.
        assertEquals(mapOf("0" to 2L), HistoryCounts.of(app))
        SharedFrequency.prefs(app).edit().putLong("historyAt", System.currentTimeMillis() - 5 * 60_000).apply()
        // Both numbers of the first contact now share key "0": 2 calls, 1 SMS and 1 MMS make 4.
        // The placeholder address matches nobody.
        assertEquals(mapOf("0" to 4L, "1" to 1L), HistoryCounts.of(app))
    }

    @Test fun parseOfABrokenString() {
        assertEquals(emptyMap<String, Long>(), HistoryCounts.parse("{\"1\": 3"))
        assertEquals(mapOf("1" to 0L), HistoryCounts.parse("{\"1\": \"many\"}"))
    }
}
