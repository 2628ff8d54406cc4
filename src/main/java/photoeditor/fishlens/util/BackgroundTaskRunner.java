/*
 * Runs a Runnable on the AsyncTask thread pool while a ProgressDialog is shown, then back on the
 * main thread either shows an error toast or runs the GUI Runnable, marks the view's layout stale
 * and redraws it. One path shows a spinner and can retry after an OutOfMemoryError; the other
 * fills a timed horizontal bar and switches to a spinner if the work outlasts it. The static
 * running flag and the single static dialog are shared by every call. The public entry points must
 * be called from the GUI thread.
 */
package photoeditor.fishlens.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import photoeditor.fishlens.PreviewOverlayView;
import photoeditor.fishlens.R;

public class BackgroundTaskRunner {

    /**
     * Set true in onPreExecute and false when a task finishes or is cancelled. It is shared by all
     * tasks, so a second task that ends first clears it for the other.
     */
    public static volatile boolean running = false;

    /**
     * Single slot shared by all calls; each new call overwrites it, so later dismissals act on
     * whichever dialog was stored last.
     */
    private static ProgressDialog progressDialog;

    //only call from GUI thread
    //background task -> run on gui thread
    public static void runWithProgress(final PreviewOverlayView view, final Runnable runnableBackgroundTask, final Runnable runnableGuiTask) {
        // Passing no callback means an OutOfMemoryError fails the task on its first attempt
        // instead of retrying.
        BackgroundTaskRunner.runWithRetry(view, runnableBackgroundTask, runnableGuiTask, null);
    }

    /**
     * The bar goes from 0 to 100 linearly over duration milliseconds whatever the real progress;
     * it only times the wait and does not measure the work.
     */
    public static void runWithAnimatedProgress(final PreviewOverlayView view, final Runnable runnableBackgroundTask, final Runnable runnableGuiTask, final int duration) {

        new AsyncTask<Void, Void, Void>() {

            private boolean failed;
            // Both the end listener and onPostExecute check running and swap or dismiss the dialog
            // under this monitor, so those two steps never interleave.
            Object lock = new Object();
            ObjectAnimator animator;

            @Override
            protected void onPreExecute() {

                running = true;
                failed = false;

                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(true);
                progressDialog.setMessage(view.getResources().getString(R.string.generating_png));


                progressDialog.show();

                // The animator drives the dialog's progress setter through the property name
                // "progress".
                animator = ObjectAnimator.ofInt(progressDialog, "progress", 0, 100);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        synchronized (lock) {
                            // The bar is full but the work is still going, so an indeterminate
                            // spinner replaces it until onPostExecute dismisses it.
                            if (running) {
                                dismissDialog();
                                progressDialog = new ProgressDialog(view.getContext());
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                progressDialog.setCancelable(true);
                                progressDialog.setMessage(view.getResources().getString(R.string.loading));
                                progressDialog.show();
                            } else {
                                // The work already finished, so the full bar stays visible for 300
                                // ms before it is dismissed.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissDialog();
                                    }
                                }, 300);
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animator.setDuration(duration);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();

            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    runnableBackgroundTask.run();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only Exceptions are caught here; an Error such as OutOfMemoryError is not.
                    failed = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (failed) {
                    ToastUtil.show(view.getContext(), R.string.error, Toast.LENGTH_LONG);
                } else {
                    if (runnableGuiTask != null) {
                        runnableGuiTask.run();
                    }
                    // The layout is marked stale and the view redrawn only on success.
                    view.layoutValid = false;
                    view.invalidate();
                }
                synchronized (lock) {
                    running = false;
                    // Jumping the animation to its end fills the bar, and the end listener, now
                    // seeing running false, takes care of dismissing it.
                    if (animator.isRunning()) {
                        animator.setCurrentPlayTime(duration); //if anim was still going, finish it now
                    } else {
                        // The animation had already ended and put up the spinner, so that spinner
                        // is dismissed here.
                        dismissDialog();
                    }
                }
            }

            @Override
            protected void onCancelled() {
                running = false;
                animator.setCurrentPlayTime(duration);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * The null and isShowing checks let this run when no dialog exists or it is already gone.
     */
    private static void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Called on the background thread after each OutOfMemoryError, before the next attempt.
     */
    public interface MemoryReliefCallback {
        void relieveMemory();
    }

    //at most 3 attempts when running out of memory
    public static void runWithRetry(final PreviewOverlayView view, final Runnable runnableBackgroundTask, final Runnable runnableGuiTask, final MemoryReliefCallback callback) {

        // Built on the calling GUI thread and only shown in onPreExecute.
        progressDialog = new ProgressDialog(view.getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(view.getResources().getString(R.string.loading));

        new AsyncTask<Void, Void, Void>() {

            private boolean failed;

            @Override
            protected void onPreExecute() {

                running = true;
                failed = false;

                progressDialog.show();

            }

            @Override
            protected Void doInBackground(Void... voids) {
                boolean shouldRetry = true;
                // With a callback and three OutOfMemoryErrors, retriesRemaining goes 3, 2, 1, 0
                // and the loop ends with shouldRetry still true. Without a callback, the first
                // such error stops the loop.
                int retriesRemaining = 3;
                while (shouldRetry && retriesRemaining > 0) {
                    try {
                        runnableBackgroundTask.run();
                        shouldRetry = false;
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        retriesRemaining--;
                        if (callback == null) {
                            shouldRetry = false;
                            failed = true;
                        } else {
                            callback.relieveMemory();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        shouldRetry = false;
                        failed = true;
                    }
                }
                // The attempts ran out without success, so the task counts as failed.
                if (shouldRetry) {
                    failed = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The dialog is closed before the toast or the GUI task runs.
                progressDialog.dismiss();
                if (failed) {
                    ToastUtil.show(view.getContext(), R.string.error, Toast.LENGTH_LONG);
                } else {
                    if (runnableGuiTask != null) {
                        runnableGuiTask.run();
                    }
                    view.layoutValid = false;
                    view.invalidate();
                }
                running = false;
            }

            @Override
            protected void onCancelled() {
                running = false;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public static void runWithOptionalAnimation(final PreviewOverlayView view, final Runnable runnableBackgroundTask, final Runnable runnableGuiTask, final int animationDuration) {
        // A negative duration picks the spinner path with no retry; zero or more picks the timed
        // bar.
        if (animationDuration < 0) {
            runWithRetry(view, runnableBackgroundTask, runnableGuiTask, null);
        } else {
            runWithAnimatedProgress(view, runnableBackgroundTask, runnableGuiTask, animationDuration);
        }
    }
}
