/*
 * Reports whether the app runs in the personal profile: on Android 11 and later any non-managed
 * profile counts, earlier only the system user.
 */
package org.norteno.client.phonesync

import android.content.Context
import android.os.Build
import android.os.UserManager

object Profiles {
    fun isPersonal(context: Context): Boolean {
        val users = context.getSystemService(UserManager::class.java)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            !users.isManagedProfile
        } else {
            users.isSystemUser
        }
    }
}
