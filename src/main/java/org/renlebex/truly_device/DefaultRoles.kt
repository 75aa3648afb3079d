/*
 * Reports whether this app holds the default dialer or SMS role, asking RoleManager through one
 * private helper.
 */
package org.renlebex.truly_device

import android.app.role.RoleManager
import android.content.Context

/** Which default roles this app holds. */
object DefaultRoles {
    fun isPhoneApp(context: Context): Boolean = held(context, RoleManager.ROLE_DIALER)

    fun isSmsApp(context: Context): Boolean = held(context, RoleManager.ROLE_SMS)

    /**
     * False whenever the RoleManager service is unavailable.
     */
    private fun held(context: Context, role: String) =
        context.getSystemService(RoleManager::class.java)?.isRoleHeld(role) == true
}
