/*
 * Wraps Bundle.putBinder in an object limited to API 18 and above, so callers can store a binder,
 * or null, under a key.
 */
package app.bundle

import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
object BundleBinders {
    fun putBinder(bundle: Bundle, key: String, value: IBinder?) {
        return bundle.putBinder(key, value)
    }
}
