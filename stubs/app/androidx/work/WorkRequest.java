// Stand-in for AndroidX WorkManager's WorkRequest: worker class, constraints and id of a request.
package androidx.work;

import java.util.UUID;

/**
 * Unlike the library's request, it keeps no tags or input data.
 */
public abstract class WorkRequest {
    private final UUID id = UUID.randomUUID();
    private final Class<? extends ListenableWorker> workerClass;
    private final Constraints constraints;

    WorkRequest(Class<? extends ListenableWorker> workerClass, Constraints constraints) {
        this.workerClass = workerClass;
        this.constraints = constraints;
    }

    public UUID getId() {
        return id;
    }

    public Class<? extends ListenableWorker> getWorkerClass() {
        return workerClass;
    }

    public Constraints getConstraints() {
        return constraints;
    }
}
