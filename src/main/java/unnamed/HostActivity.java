package unnamed;

import android.app.Activity;

/** Die Activity, die Plugins und Fingerabdruck-Abfrage trägt. */
public class HostActivity extends Activity {
}
