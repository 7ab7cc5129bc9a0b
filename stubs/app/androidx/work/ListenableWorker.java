// Stand-in for AndroidX WorkManager's ListenableWorker: context, stop flag and foreground notification of a worker.
package androidx.work;

import android.app.NotificationManager;
import android.content.Context;

public abstract class ListenableWorker {
    private final Context appContext;
    private volatile boolean stopped;

    public ListenableWorker(Context appContext, WorkerParameters params) {
        this.appContext = appContext;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    public final boolean isStopped() {
        return stopped;
    }

    final void stop() {
        stopped = true;
    }

    /** Posts the foreground notification; there is no foreground service behind it here. */
    public final void setForegroundAsync(ForegroundInfo info) {
        NotificationManager nm = appContext.getSystemService(NotificationManager.class);
        nm.notify(info.getNotificationId(), info.getNotification());
    }

    public static class Result {
        private static final Result SUCCESS = new Result();

        Result() {
        }

        public static Result success() {
            return SUCCESS;
        }
    }
}
