// Stand-in for AndroidX WorkManager: unique one-time and periodic work, run on background threads once constraints hold.
package androidx.work;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    private static final String TAG = "WorkManager";
    private static final long CHECK_SECONDS = 2;
    private static WorkManager instance;

    private final Context context;
    private final ScheduledExecutorService scheduler;
    /** Current unique work by name, pending or running. */
    private final Map<String, Entry> works = new HashMap<>();
    /** Runs in progress, also those of cancelled or replaced work. */
    private final List<Entry> running = new ArrayList<>();

    private static final class Entry {
        final String name;
        WorkRequest request;
        long nextRun;
        ListenableWorker worker;

        Entry(String name, WorkRequest request) {
            this.name = name;
            this.request = request;
        }
    }

    private WorkManager(Context context) {
        this.context = context;
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "WorkManager-scheduler");
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleWithFixedDelay(this::check, CHECK_SECONDS, CHECK_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * One per process. A different application context (a new Robolectric test) gets a fresh
     * instance; the old one's work is cancelled and its scheduler stopped.
     */
    public static synchronized WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            if (instance != null) instance.shutdown();
            instance = new WorkManager(app);
        }
        return instance;
    }

    public synchronized void enqueueUniqueWork(String name, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        if (works.containsKey(name)) {
            if (policy == ExistingWorkPolicy.KEEP) return;
            cancelUniqueWork(name);
        }
        works.put(name, new Entry(name, request));
        scheduler.execute(this::check);
    }

    public synchronized void enqueueUniquePeriodicWork(String name, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        Entry existing = works.get(name);
        if (existing != null) {
            // KEEP leaves it as is; UPDATE swaps the request but keeps the next run time.
            if (policy == ExistingPeriodicWorkPolicy.UPDATE) existing.request = request;
            return;
        }
        works.put(name, new Entry(name, request));
        scheduler.execute(this::check);
    }

    /** Drops pending work of that name and marks a running worker of it stopped. */
    public synchronized void cancelUniqueWork(String name) {
        Entry entry = works.remove(name);
        if (entry != null && entry.worker != null) entry.worker.stop();
        notifyAll();
    }

    /** The current request of a unique work, or null when none is pending or running. */
    public synchronized WorkRequest getWorkRequest(String name) {
        Entry entry = works.get(name);
        return entry == null ? null : entry.request;
    }

    /** Whether work of that name is pending (periodic work: waiting for its next run) or running. */
    public synchronized boolean isScheduled(String name) {
        return works.containsKey(name) || isRunning(name);
    }

    public synchronized boolean isRunning(String name) {
        for (Entry e : running) {
            if (e.name.equals(name)) return true;
        }
        return false;
    }

    /**
     * Blocks until no run of that name is running or due (periodic work waiting for its next
     * interval counts as idle), or the timeout passes. Work due but held back by its constraints
     * keeps it waiting. Returns whether it became idle (false on timeout or interrupt).
     */
    public synchronized boolean abwarten(String name, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Entry entry = works.get(name);
            boolean due = entry != null && entry.worker == null && entry.nextRun <= System.currentTimeMillis();
            if (!due && !isRunning(name)) return true;
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            try {
                wait(Math.min(left, 200));
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private synchronized void shutdown() {
        for (String name : new ArrayList<>(works.keySet())) cancelUniqueWork(name);
        scheduler.shutdownNow();
    }

    /** Starts every due entry whose constraints hold (scheduler thread). */
    private void check() {
        try {
            List<Entry> due = new ArrayList<>();
            synchronized (this) {
                long now = System.currentTimeMillis();
                for (Entry e : works.values()) {
                    if (e.worker == null && e.nextRun <= now) due.add(e);
                }
            }
            for (Entry e : due) {
                if (!constraintsMet(e.request.getConstraints())) continue;
                synchronized (this) {
                    if (works.get(e.name) != e || e.worker != null) continue;
                    start(e);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Checking work failed", t);
        }
    }

    private void start(Entry e) {
        WorkRequest request = e.request;
        ListenableWorker worker;
        try {
            worker = request.getWorkerClass().getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(request.getId()));
        } catch (Exception ex) {
            Log.e(TAG, "Could not create worker " + request.getWorkerClass().getName(), ex);
            finish(e);
            return;
        }
        e.worker = worker;
        running.add(e);
        Thread t = new Thread(() -> {
            try {
                ((Worker) worker).doWork();
            } catch (Throwable ex) {
                Log.e(TAG, "Work " + e.name + " failed", ex);
            } finally {
                synchronized (WorkManager.this) {
                    running.remove(e);
                    e.worker = null;
                    finish(e);
                }
            }
        }, "WorkManager-" + e.name);
        t.setDaemon(true);
        t.start();
    }

    /** After a run: periodic work waits for its next interval, one-time work is gone. */
    private void finish(Entry e) {
        if (works.get(e.name) == e) {
            if (e.request instanceof PeriodicWorkRequest) {
                e.nextRun = System.currentTimeMillis() + ((PeriodicWorkRequest) e.request).getIntervalMillis();
            } else {
                works.remove(e.name);
            }
        }
        notifyAll();
    }

    private boolean constraintsMet(Constraints c) {
        if (c.getRequiredNetworkType() != NetworkType.NOT_REQUIRED) {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) return false;
            if (c.getRequiredNetworkType() == NetworkType.UNMETERED && cm.isActiveNetworkMetered()) return false;
        }
        if (c.requiresCharging()) {
            BatteryManager bm = context.getSystemService(BatteryManager.class);
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            boolean plugged = battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            if (!plugged && (bm == null || !bm.isCharging())) return false;
        }
        return true;
    }
}
