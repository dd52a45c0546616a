/*
 * Adapts a coroutine Job to ListenableFuture. Every future method delegates to a private
 * SettableFuture, and a completion handler on the job mirrors cancellation or failure onto it.
 */
package app.worker

import androidx.work.impl.utils.futures.SettableFuture
import app.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job

internal class JobFuture<R>(
    private val job: Job
) : ListenableFuture<R> {

    private val completer: SettableFuture<R> = SettableFuture.create<R>()

    init {
        // Propagate the job's outcome to the future: cancellation or failure.
        job.invokeOnCompletion {
            if (it == null) {
                // On normal completion the future must already be done, or require throws
                // IllegalArgumentException inside the handler.
                require(completer.isDone)
            } else if (it is CancellationException) {
                completer.cancel(true)
            } else {
                // Failures are unwrapped one level, so get raises an ExecutionException carrying
                // the cause rather than the wrapper.
                completer.setException(it.cause ?: it)
            }
        }
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        return completer.cancel(mayInterruptIfRunning)
    }

    override fun get(): R {
        return completer.get()
    }

    override fun addListener(runnable: Runnable, executor: Executor) {
        completer.addListener(runnable, executor)
    }

    override fun isCancelled(): Boolean {
        return completer.isCancelled
    }

    override fun isDone(): Boolean {
        return completer.isDone
    }

    override fun get(timeout: Long, unit: TimeUnit): R {
        return completer.get(timeout, unit)
    }
}
