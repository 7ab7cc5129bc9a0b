package unnamed;

import android.content.Intent;

/** Ergebnis einer für ein Ergebnis gestarteten Activity. */
public final class ActivityOutcome {
    public final int resultCode;
    public final Intent data;

    public ActivityOutcome(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }
}
