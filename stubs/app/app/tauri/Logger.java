// Stand-in for the web framework's Android runtime: its logger, reached through Companion.
package app.tauri;

import android.util.Log;

public final class Logger {
    public static final Companion Companion = new Companion();

    private Logger() {
    }

    public static final class Companion {
        private Companion() {
        }

        /** Logs an error under tag. */
        public void error(String tag) {
            Log.e(tag, "Fehler");
        }
    }
}
