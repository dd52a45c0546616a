/*
 * Returns the current process name from Application, available only on API 28 and above.
 */
package app.network

import android.app.Application
import android.os.Build
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.P)
object ProcessInfo {
    fun getProcessName(): String {
        return Application.getProcessName()
    }
}
