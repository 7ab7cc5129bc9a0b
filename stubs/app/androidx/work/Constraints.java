// Stand-in for AndroidX WorkManager's Constraints: network type and charging a run waits for.
package androidx.work;

/**
 * Keeps only network type and charging; AndroidX also offers battery, storage and idle
 * requirements, which this stub lacks.
 */
public final class Constraints {
    private final NetworkType requiredNetworkType;
    private final boolean requiresCharging;

    private Constraints(NetworkType requiredNetworkType, boolean requiresCharging) {
        this.requiredNetworkType = requiredNetworkType;
        this.requiresCharging = requiresCharging;
    }

    public NetworkType getRequiredNetworkType() {
        return requiredNetworkType;
    }

    public boolean requiresCharging() {
        return requiresCharging;
    }

    public static final class Builder {
        private NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;
        private boolean requiresCharging;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            this.requiredNetworkType = networkType;
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return this;
        }

        public Constraints build() {
            return new Constraints(requiredNetworkType, requiresCharging);
        }
    }
}
