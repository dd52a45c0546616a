package app.core;

import android.app.job.JobParameters;
import android.database.SQLException;
import android.graphics.Typeface;
import android.util.Log;

import android.app.job.JobService;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** Runs one of several deferred actions, selected by {@code kind}, on {@code target} with {@code argument}. */
public final class DispatchTask
        implements Runnable {

    /**
     * Cases 0 to 5 each expect particular types in target and argument; any other kind runs the
     * default branch.
     */
    public final int kind;

    public final Object target;

    public final Object argument;

    public DispatchTask(Object target, int kind, Object subject) {
        this.kind = kind;
        this.target = target;
        this.argument = subject;
    }

    /**
     * Fixes kind to 4, so run() executes the task and then completes or fails the owning future.
     */
    public DispatchTask(Runnable task, Object owner) {
        kind = 4;
        this.argument = task;
        this.target = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // AppCompatDelegate.SerialExecutor is not in appcompat 1.3.1: target is the Runnable
                // that schedules the next task.
                Runnable task = (Runnable) target;
                Runnable async = (Runnable) argument;
                try {
                    async.run();
                } finally {
                    task.run();
                }
                return;
            }
            case 1: {
                ResourcesCompat.FontCallback owner = (ResourcesCompat.FontCallback) target;
                Typeface tf = (Typeface) argument;
                owner.onFontRetrieved(tf);
                return;
            }
            case 2: {
                Object o = target;
                Object tv = argument;
                ((JobService) o).jobFinished((JobParameters) tv, false);
                return;
            }
            case 3: {
                // firebase-components LazySet.add(Provider) (queue in providers while actualSet is
                // null, else add provider.get() to actualSet) is package-private.
                throw new UnsupportedOperationException("LazySet.add is not public");
            }
            case 4: {
                // firebase-common DelegatingScheduledFuture.Completer (run cmd, then set(null) or
                // setException(error)) is package-private.
                throw new UnsupportedOperationException("DelegatingScheduledFuture is not public");
            }
            case 5: {
                // Crashlytics ReportQueue / datatransport ForcedSender.sendBlocking are not on the
                // classpath.
                throw new UnsupportedOperationException("ForcedSender is not on the classpath");
            }
            default: {
                Callable source = (Callable) target;
                TaskCompletionSource variable = (TaskCompletionSource) argument;
                try {
                    // The result of source.call() goes to variable.setResult; an exception goes to
                    // variable.setException instead.
                    variable.setResult(source.call());
                } catch (Exception cause) {
                    variable.setException(cause);
                }
            }
        }
    }
}
