// Stand-in for AndroidX WorkManager's PeriodicWorkRequest: a worker run again after each interval.
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest extends WorkRequest {
    private final long intervalMillis;

    PeriodicWorkRequest(Class<? extends ListenableWorker> workerClass, Constraints constraints, long intervalMillis) {
        super(workerClass, constraints);
        this.intervalMillis = intervalMillis;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public static final class Builder {
        private final Class<? extends ListenableWorker> workerClass;
        private final long intervalMillis;
        private Constraints constraints = new Constraints.Builder().build();

        public Builder(Class<? extends ListenableWorker> workerClass, long repeatInterval, TimeUnit unit) {
            this.workerClass = workerClass;
            // The library raises intervals under 15 minutes to 15 minutes; here any interval is
            // kept as given.
            this.intervalMillis = unit.toMillis(repeatInterval);
        }

        public Builder setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return this;
        }

        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(workerClass, constraints, intervalMillis);
        }
    }
}
