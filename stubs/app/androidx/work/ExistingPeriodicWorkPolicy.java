// Stand-in for AndroidX WorkManager's ExistingPeriodicWorkPolicy: what a new periodic request does to unique work of the same name.
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    KEEP,
    UPDATE
}
