// Stand-in for AndroidX WorkManager's WorkerParameters: what a worker is constructed with (the request's id).
package androidx.work;

import java.util.UUID;

public final class WorkerParameters {
    private final UUID id;

    public WorkerParameters(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }
}
