// Stand-in for com.google.android.gms.location.LocationRequest (Google Play services location), written from this app's calls.
package com.google.android.gms.location;

/** How often and how accurately FusedLocationProviderClient should deliver locations. */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = Priority.PRIORITY_HIGH_ACCURACY;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
    public static final int PRIORITY_LOW_POWER = Priority.PRIORITY_LOW_POWER;
    public static final int PRIORITY_NO_POWER = Priority.PRIORITY_PASSIVE;

    private static final long DEFAULT_INTERVAL_MILLIS = 60L * 60L * 1000L;

    /**
     * Of these settings, this stub's FusedLocationProviderClient reads only
     * minUpdateIntervalMillis, so priority, interval, maximum delay and the wait flag change
     * nothing here, unlike Play services, which uses the priority to pick accuracy and power use.
     */
    private int priority;
    private long intervalMillis;
    private long minUpdateIntervalMillis;
    private long maxUpdateDelayMillis;
    private boolean waitForAccurateLocation;

    private LocationRequest(int priority, long intervalMillis, long minUpdateIntervalMillis,
                            long maxUpdateDelayMillis, boolean waitForAccurateLocation) {
        this.priority = priority;
        this.intervalMillis = intervalMillis;
        this.minUpdateIntervalMillis = minUpdateIntervalMillis;
        this.maxUpdateDelayMillis = maxUpdateDelayMillis;
        this.waitForAccurateLocation = waitForAccurateLocation;
    }

    /** Balanced power, one hour apart. */
    public static LocationRequest create() {
        return new LocationRequest(PRIORITY_BALANCED_POWER_ACCURACY, DEFAULT_INTERVAL_MILLIS,
                DEFAULT_INTERVAL_MILLIS, 0L, false);
    }

    /**
     * This stub offers only setPriority as a setter on a built request, unlike Play services'
     * LocationRequest, which also has setters such as setInterval and setFastestInterval.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = checkPriority(priority);
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public long getMinUpdateIntervalMillis() {
        return minUpdateIntervalMillis;
    }

    public long getMaxUpdateDelayMillis() {
        return maxUpdateDelayMillis;
    }

    public boolean isWaitForAccurateLocation() {
        return waitForAccurateLocation;
    }

    private static int checkPriority(int priority) {
        if (priority != Priority.PRIORITY_HIGH_ACCURACY && priority != Priority.PRIORITY_BALANCED_POWER_ACCURACY
                && priority != Priority.PRIORITY_LOW_POWER && priority != Priority.PRIORITY_PASSIVE) {
            throw new IllegalArgumentException("priority " + priority + " must be a Priority.PRIORITY_* constant");
        }
        return priority;
    }

    private static long checkNotNegative(long millis, String name) {
        if (millis < 0) {
            throw new IllegalArgumentException(name + " must be greater than or equal to 0");
        }
        return millis;
    }

    @Override
    public String toString() {
        return "LocationRequest[priority=" + priority + ", interval=" + intervalMillis + "ms, minUpdateInterval="
                + minUpdateIntervalMillis + "ms, maxUpdateDelay=" + maxUpdateDelayMillis + "ms, waitForAccurateLocation="
                + waitForAccurateLocation + "]";
    }

    /** Builds a LocationRequest; the minimum update interval defaults to the interval. */
    public static final class Builder {
        private final int priority;
        private final long intervalMillis;
        private long minUpdateIntervalMillis = -1;
        private long maxUpdateDelayMillis;
        private boolean waitForAccurateLocation;

        public Builder(int priority, long intervalMillis) {
            this.priority = checkPriority(priority);
            this.intervalMillis = checkNotNegative(intervalMillis, "intervalMillis");
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            this.minUpdateIntervalMillis = checkNotNegative(minUpdateIntervalMillis, "minUpdateIntervalMillis");
            return this;
        }

        public Builder setMaxUpdateDelayMillis(long maxUpdateDelayMillis) {
            this.maxUpdateDelayMillis = checkNotNegative(maxUpdateDelayMillis, "maxUpdateDelayMillis");
            return this;
        }

        public Builder setWaitForAccurateLocation(boolean waitForAccurateLocation) {
            this.waitForAccurateLocation = waitForAccurateLocation;
            return this;
        }

        public LocationRequest build() {
            long minInterval = minUpdateIntervalMillis < 0 ? intervalMillis : Math.min(minUpdateIntervalMillis, intervalMillis);
            return new LocationRequest(priority, intervalMillis, minInterval, maxUpdateDelayMillis, waitForAccurateLocation);
        }
    }
}
