// Stand-in for androidx.core's ContextCompat.
package androidx.core.content

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process

object ContextCompat {
    /**
     * Unlike androidx, this gives no notifications-enabled answer for POST_NOTIFICATIONS below API
     * 33.
     */
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())

    fun startForegroundService(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
    }
}
