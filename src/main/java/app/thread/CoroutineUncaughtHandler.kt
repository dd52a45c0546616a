/*
 * Coroutine exception handler that does something only below API 28, where it forwards the
 * exception to the Thread pre-handler returned by a reflectively found
 * getUncaughtExceptionPreHandler. The lookup runs once, and its result, including null after a
 * failed lookup, is cached in _preHandler.
 */
package app.thread

import android.os.Build

import java.lang.reflect.Method
import java.lang.reflect.Modifier

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class CoroutineUncaughtHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    /**
     * Holding this means not looked up yet; afterwards it holds the Method or null.
     */
    @Volatile
    private var _preHandler: Any? = this

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        if (Build.VERSION.SDK_INT < 28) {
            val preHandler = _preHandler.let {
                if (it !== this) {
                    it as Method?
                } else {
                    val getMethod = try {
                        Thread::class.java.getDeclaredMethod("getUncaughtExceptionPreHandler").let {
                            // Only a public static method is kept, since it is invoked with a null
                            // receiver.
                            if (Modifier.isPublic(it.modifiers) && Modifier.isStatic(it.modifiers)) {
                                it
                            } else {
                                null
                            }
                        }
                    } catch (e: Throwable) {
                        null
                    }
                    _preHandler = getMethod
                    getMethod
                }
            }?.invoke(null) as? Thread.UncaughtExceptionHandler

            preHandler?.uncaughtException(Thread.currentThread(), exception)
        }
    }
}
