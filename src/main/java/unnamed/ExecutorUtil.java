/*
 * Returns an Executor that runs tasks on the main thread.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.util.concurrent.Executor;

/** Führt auf dem UI-Thread aus. */
public final class ExecutorUtil {
    private ExecutorUtil() {
    }

    public static Executor mainExecutor(Context context) {
        if (Build.VERSION.SDK_INT >= 28) return context.getMainExecutor();
        // Below API 28 each task is posted to a Handler on the main looper, which runs the tasks
        // later in order.
        Handler handler = new Handler(context.getMainLooper());
        return handler::post;
    }
}
