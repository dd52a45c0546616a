/*
 * computeResult runs inside doInBackground, which wraps its value or exception in a TaskResult.
 * onPostExecute then calls onSuccess or onError, followed by onFinished, on the callback if it is
 * still reachable. Progress reaches onProgress the same way. Callers must keep their own strong
 * reference to the callback for as long as they want results.
 */
package app.api;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;

import app.main.AppUtils;

/**
 * Runs computeResult off the main thread and delivers the outcome to a weakly held callback, so a
 * finished task never keeps an activity alive. It takes no parameters; its Params type is Object so
 * that a raw subclass can be started with executeOnExecutor(executor) alone.
 */
public abstract class WeakAsyncTask<Progress, Result> extends AsyncTask<Object, Progress, WeakAsyncTask.TaskResult<Result>> {

    /**
     * Held only weakly: if nothing else references the callback, it may be collected, and the
     * result is then dropped without any call.
     */
    public final WeakReference<Callback<Progress, Result>> callbackRef;

    public static class Callback<Progress, Result> {
        public final Activity activity;
        public final boolean alertOnError;

        public Callback(Activity activity, boolean alertOnError) {
            this.activity = activity;
            this.alertOnError = alertOnError;
        }

        public void onSuccess(WeakAsyncTask task, Result result) {
        }

        public void onError(WeakAsyncTask task, Exception e) {
            // By default, errors go to AppUtils.handleError with this callback's alert flag.
            AppUtils.handleError(e, activity, this.alertOnError);
        }

        public void onFinished(WeakAsyncTask task) {
        }

        public void onProgress(WeakAsyncTask task, Progress progress) {
        }
    }

    public WeakAsyncTask(Callback<Progress, Result> callback) {
        callbackRef = new WeakReference<>(callback);
    }

    public abstract Result computeResult() throws IOException, JSONException;

    /**
     * Publishes with no values, so onProgress receives null.
     */
    public final void notifyProgressEmpty() {
        super.publishProgress();
    }

    public final void notifyProgress(Progress progress) {
        super.publishProgress(progress);
    }

    @SafeVarargs
    @Override
    public final TaskResult<Result> doInBackground(Object... params) {
        try {
            Result result = computeResult();
            TaskResult<Result> taskResult = new TaskResult<>();
            taskResult.value = result;
            return taskResult;
        } catch (Exception e) {
            TaskResult<Result> taskResult = new TaskResult<>();
            taskResult.error = e;
            return taskResult;
        }
    }

    @SafeVarargs
    @Override
    public final void onProgressUpdate(Progress... values) {
        super.onProgressUpdate(values);
        final Callback<Progress, Result> callback = callbackRef.get();
        if (callback != null) {
            // Only the first progress value is passed on; a null or empty array gives null.
            callback.onProgress(this, values != null && values.length >= 1 ? values[0] : null);
        }
    }

    @Override
    public final void onPostExecute(TaskResult result) {
        final Callback<Progress, Result> callback = callbackRef.get();
        if (callback != null) {
            if (result.error == null) {
                callback.onSuccess(this, (Result) result.value);
            } else {
                callback.onError(this, result.error);
            }
            // onFinished runs after either outcome, but not at all once the callback has been
            // collected.
            callback.onFinished(this);
        }
    }

    /**
     * doInBackground sets either value or error; a null error counts as success even when value is
     * null.
     */
    public static final class TaskResult<T> {

        public T value;
        public Exception error;
    }
}
