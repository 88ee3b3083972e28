/*
 * Runs every task through one shared single-thread executor, so tasks never overlap. onPreExecute
 * runs on the calling thread, doInBackground on the worker, and onPostExecute is posted back to
 * the main looper. Status moves from PENDING to RUNNING in execute. It becomes FINISHED only after
 * the main-thread step, even when the task was cancelled.
 */
package app.core.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs doInBackground on a worker thread and the other steps on the main thread, once per
 * instance, like the platform's deprecated AsyncTask: the tasks run one after another, in the
 * order they were started.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    public enum TaskStatus {PENDING, RUNNING, FINISHED}

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Volatile because the main thread writes these and the worker reads them, or the reverse.
     */
    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;
    private Future<?> future;

    public final TaskStatus getStatus() {
        return status;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        // A second execute throws IllegalStateException, whether the task is still running or has
        // finished.
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("A task can be executed only once: " + status);
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        future = EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                try {
                    if (!cancelled) {
                        result = doInBackground(params);
                    }
                } finally {
                    final Result r = result;
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A cancel that lands before this posted step runs skips
                                // onPostExecute.
                                if (!cancelled) {
                                    onPostExecute(r);
                                }
                            } finally {
                                status = TaskStatus.FINISHED;
                            }
                        }
                    });
                }
            }
        });
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        // Before execute there is no future, so cancel returns true and only sets the flag; a
        // later execute then skips both doInBackground and onPostExecute.
        return future == null || future.cancel(mayInterruptIfRunning);
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }
}
