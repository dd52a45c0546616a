/*
 * Forwards Size and SizeF values, null allowed, into a Bundle under a key, with one API 21
 * requirement covering both methods.
 */
package app.bundle

import android.os.Build
import android.os.Bundle
import android.util.Size
import android.util.SizeF
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
object BundleSizes {
    fun putSize(bundle: Bundle, key: String, value: Size?) {
        return bundle.putSize(key, value)
    }

    fun putSizeF(bundle: Bundle, key: String, value: SizeF?) {
        return bundle.putSizeF(key, value)
    }
}
