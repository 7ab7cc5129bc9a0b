/*
 * Broadcast receiver that re-runs Notfall.anwenden, matching the launcher entry and the
 * notification to the stored sheet and switches.
 */
package tech.cydetra.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Wendet beim Empfang die Einstellungen des Notfallblatts erneut an.
 */
public final class NotfallStartReceiver extends BroadcastReceiver {
    /**
     * A null context or intent throws at getClass(); any exception from anwenden is swallowed, so
     * a failed sync never crashes the receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        context.getClass();
        intent.getClass();
        try {
            Notfall.INSTANCE.anwenden(context);
        } catch (Exception e) {
        }
    }
}
