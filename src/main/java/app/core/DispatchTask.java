package app.core;

import android.app.job.JobParameters;
import android.database.SQLException;
import android.graphics.Typeface;
import android.util.Log;

import androidx.appcompat.app.j_2;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import java.util.concurrent.CountDownLatch;

import p6.g_2$a;

import s3.u_2;
import s3.w_2;

import w6.b0_2;

import app.callback.b_2;

import o6.p_2;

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
    public DispatchTask(Runnable task, p6.g_2.b_2 owner) {
        kind = 4;
        this.argument = task;
        this.target = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                j_2.a_2 task = (j_2.a_2) target;
                Runnable async = (Runnable) argument;
                try {
                    async.run();
                } finally {
                    task.a();
                }
                return;
            }
            case 1: {
                f0.f_2.e owner = (f0.f_2.e) target;
                Typeface tf = (Typeface) argument;
                owner.d(tf);
                return;
            }
            case 2: {
                Object o = target;
                Object tv = argument;
                int v = JobInfoSchedulerService.h;
                ((JobInfoSchedulerService) o).jobFinished((JobParameters) tv, false);
                return;
            }
            case 3: {
                p_2 owner = (p_2) target;
                b_2 value = (b_2) argument;
                // Locking owner makes the null check and the add one step for other code that also
                // locks owner. While b is null, value is queued in a; afterwards value.get() goes
                // straight into b.
                synchronized (owner) {
                    if (owner.b == null) {
                        owner.a.add(value);
                    } else {
                        owner.b.add(value.get());
                    }
                }
                return;
            }
            case 4: {
                Runnable cmd = (Runnable) argument;
                p6.g_2.b_2 owner = (p6.g_2.b_2) target;
                // Any exception from cmd is reported through owner.a instead of completing the
                // future.
                try {
                    cmd.run();
                    // Completes the owning future with a null result
                    p6.g_2 future = ((g_2$a) owner).this$0;
                    Object nullValue = t.a_2.n;
                    if (t.a_2.m.b(future, null, nullValue)) {
                        t.a_2.c(future);
                    }
                } catch (Exception error) {
                    ((g_2$a) owner).a(error);
                }
                return;
            }
            case 5: {
                a7.c_2 owner = (a7.c_2) target;
                CountDownLatch latch = (CountDownLatch) argument;
                try {
                    p3.f_2<b0_2> transport = owner.h;
                    p3.d_2 priority = p3.d_2.HIGHEST;
                    if (transport instanceof u_2) {
                        s3.j_2 scheduled = ((u_2) transport).a.e(priority);
                        w_2.a().d.a(scheduled, 1);
                    } else {
                        String tag = w3.a_2.c("ForcedSender");
                        // Level 5 is Log.WARN.
                        if (Log.isLoggable(tag, 5)) {
                            Log.w(tag, String.format("Expected instance of `TransportImpl`, got `%s`.", transport));
                        }
                    }
                } catch (SQLException sqlException) {
                    // ignored; the latch is released regardless
                }
                // Counted down on success, on the type-mismatch path and after a SQLException, so
                // waiters are released in each case.
                latch.countDown();
                return;
            }
            default: {
                r7.n_2 source = (r7.n_2) target;
                a5.h_2 variable = (a5.h_2) argument;
                try {
                    // The result of source.a() goes to variable.a; an exception goes to
                    // variable.a.p instead.
                    variable.a(source.a());
                } catch (Exception cause) {
                    variable.a.p(cause);
                }
            }
        }
    }
}
