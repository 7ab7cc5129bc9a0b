/*
 * Schedules the sync worker through WorkManager in two ways: a recurring job that exists only
 * while at least one folder is subscribed, and a one-off run on demand. Both take their
 * constraints from bedingungen, which reads two stored preferences. Those preferences only
 * restrict the recurring job, while the one-off run just needs some network connection. Each job
 * has a fixed unique name, so repeated calls act on the same job instead of adding new ones.
 */
package tech.cydetra.download;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/** Takt der abonnierten Ordner und sofortige Synchronisierung. */
public final class SyncPlaner {
    public static final SyncPlaner INSTANCE = new SyncPlaner();

    private static final String PERIODISCH = "cydetra-sync";
    private static final String JETZT = "cydetra-sync-jetzt";

    private SyncPlaner() {
    }

    /** Legt den periodischen Sync an oder nimmt ihn weg, wenn keine Ordner abonniert sind. */
    public final void planen(final Context nase) throws JSONException {
        nase.getClass();
        final WorkManager manager = WorkManager.getInstance(nase);

        // An empty folder list cancels the recurring job and returns, so the job ends once planen
        // runs after the last folder is removed.
        if (SyncSpeicher.INSTANCE.ordner(nase).length() == 0) {
            manager.cancelUniqueWork(PERIODISCH);
            return;
        }

        // Fifteen minutes is the shortest interval WorkManager allows for periodic work. The
        // constraints are read from the preferences at each call, so changed settings take effect
        // on the next planen.
        final PeriodicWorkRequest arbeit = new PeriodicWorkRequest.Builder(
                SyncWorker.class, 15L, TimeUnit.MINUTES
        ).setConstraints(bedingungen(nase, false)).build();

        // UPDATE keeps a single job under this name and applies the new request's settings to it.
        manager.enqueueUniquePeriodicWork(
                PERIODISCH, ExistingPeriodicWorkPolicy.UPDATE, arbeit
        );
    }

    /** Startet den Sync sofort, ohne WLAN- und Lade-Bedingung. */
    public final void jetzt(final Context nase) {
        nase.getClass();
        final OneTimeWorkRequest arbeit = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setConstraints(bedingungen(nase, true))
                .build();

        // KEEP ignores the new request while an earlier immediate run under this name is still
        // pending or running, so repeated taps do not stack.
        WorkManager.getInstance(nase).enqueueUniqueWork(
                JETZT, ExistingWorkPolicy.KEEP, arbeit
        );
    }

    private Constraints bedingungen(final Context nase, final boolean gedrueckt) {
        final SharedPreferences speicher = SyncSpeicher.INSTANCE.prefs(nase);
        // With gedrueckt true, both conditions drop out: any connected network and no charging
        // requirement. Otherwise nur_wlan true demands an unmetered network.
        final boolean wlanNoetig = !gedrueckt && speicher.getBoolean("nur_wlan", false);
        return new Constraints.Builder()
                .setRequiredNetworkType(
                        wlanNoetig ? NetworkType.UNMETERED : NetworkType.CONNECTED
                )
                .setRequiresCharging(!gedrueckt && speicher.getBoolean("nur_laden", false))
                .build();
    }
}
