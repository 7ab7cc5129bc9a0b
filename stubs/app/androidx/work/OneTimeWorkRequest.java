// Stand-in for AndroidX WorkManager's OneTimeWorkRequest: a worker run once.
package androidx.work;

public final class OneTimeWorkRequest extends WorkRequest {
    OneTimeWorkRequest(Class<? extends ListenableWorker> workerClass, Constraints constraints) {
        super(workerClass, constraints);
    }

    /**
     * Only constraints can be set, unlike the library's builder with delay and tags.
     */
    public static final class Builder {
        private final Class<? extends ListenableWorker> workerClass;
        private Constraints constraints = new Constraints.Builder().build();

        public Builder(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass, constraints);
        }
    }
}
