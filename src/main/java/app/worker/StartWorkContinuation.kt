// CoroutineWorker.future is internal to work-runtime-ktx.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.worker

import androidx.work.CoroutineWorker

/**
 * Runs doWork and stores its Result, or any Throwable it throws including cancellation, in the
 * worker's future.
 */
internal suspend fun CoroutineWorker.startWork() {
    try {
        val result = doWork()
        future.set(result)
    } catch (e: Throwable) {
        future.setException(e)
    }
}
