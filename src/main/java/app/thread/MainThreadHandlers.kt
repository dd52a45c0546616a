/*
 * Builds a main-looper Handler, asynchronous where the platform allows, and wraps it as a
 * coroutine dispatcher when the file loads.
 */
package app.thread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

@Volatile
private var choreographer: Choreographer? = null

fun createMainHandler(looper: Looper): Handler {
    // API 28 and above use Handler.createAsync; older levels try the three-argument constructor
    // with async true and fall back to a plain Handler if it is missing.
    val handler = if (Build.VERSION.SDK_INT >= 28) {
        Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper)
    } else {
        try {
            Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
            ).newInstance(looper, null, true)
        } catch (e: NoSuchMethodException) {
            Handler(looper)
        }
    }
    return handler as Handler
}

/**
 * Any failure leaves the dispatcher null instead of throwing during file initialization.
 */
private val mainDispatcher: HandlerDispatcher? = runCatching {
    createMainHandler(Looper.getMainLooper()).asCoroutineDispatcher()
}.getOrElse {
    null
}
