// Stand-in for AndroidX WorkManager's ExistingWorkPolicy: what a new one-time request does to unique work of the same name.
package androidx.work;

public enum ExistingWorkPolicy {
    KEEP,
    REPLACE
}
