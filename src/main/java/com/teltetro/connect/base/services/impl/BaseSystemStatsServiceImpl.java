package com.teltetro.connect.base.services.impl;

import com.teltetro.connect.base.services.SystemStatsService;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("ALL")
public abstract class BaseSystemStatsServiceImpl implements SystemStatsService {

    /**
     * Number of hourly slots kept, so snapshots cover the last 48 hours.
     */
    private static final int NUMBER_OF_HOURS_TO_REMEMBER = 48;

    /**
     * Each value is the index into HourlyStatsCounters.stats, so values must stay 0..2 and match
     * that array's length.
     */
    public enum StatsType {
        JIRA (0),
        AZURE (1),
        OTHER (2);
        // Other stats types can be added as needed
        private final int value;

        StatsType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static StatsType fromValue(int value) {
            for (StatsType type : StatsType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Invalid StatsType value: " + value);
        }

        /**
         * Case-insensitive exact match on the URI authority; a null or any other host falls into
         * OTHER.
         */
        public static StatsType forRequest(String requestUriAuthority) {
            if ("dev.azure.com".equalsIgnoreCase(requestUriAuthority)) {
                return AZURE;
            } else if ("api.atlassian.com".equalsIgnoreCase(requestUriAuthority)) {
                return JIRA;
            } else {
                return OTHER;
            }
        }
    }

    public static class StatsCountersSnapshot {
        public final long requestsCount;
        public final long errorsCount;
        public final long retryCount;

        public StatsCountersSnapshot(long requestsCount, long errorsCount, long retryCount) {
            this.requestsCount = requestsCount;
            this.errorsCount = errorsCount;
            this.retryCount = retryCount;
        }
    }
    /**
     * Counters are updated independently, so a snapshot of them is not taken atomically across the
     * three values.
     */
    public static class StatsCounters {
        public final AtomicLong requestsCount = new AtomicLong(0);
        public final AtomicLong errorsCount = new AtomicLong(0);
        public final AtomicLong retryCount = new AtomicLong(0);

        public void reset() {
            this.requestsCount.set(0);
            this.errorsCount.set(0);
            this.retryCount.set(0);
        }

        public StatsCountersSnapshot getSnapshot() {
            return new StatsCountersSnapshot(requestsCount.get(), errorsCount.get(), retryCount.get());
        }
    }

    public static class HourlyStatsCountersSnapshot {
        public final StatsCountersSnapshot jiraStats;
        public final StatsCountersSnapshot azureStats;
        public final StatsCountersSnapshot otherStats;
        public HourlyStatsCountersSnapshot(StatsCountersSnapshot jiraStats, StatsCountersSnapshot azureStats, StatsCountersSnapshot otherStats) {
            this.jiraStats = jiraStats;
            this.azureStats = azureStats;
            this.otherStats = otherStats;
        }
    }

    public static class HourlyStatsCounters {
        /**
         * One StatsCounters per StatsType, indexed by StatsType.value.
         */
        public final StatsCounters[] stats = new StatsCounters[]{new StatsCounters(), new StatsCounters(), new StatsCounters()};

        public void reset() {
            for (StatsCounters statsCounter : stats) {
                statsCounter.reset();
            }
        }

        public HourlyStatsCountersSnapshot getSnapshot() {
            return new HourlyStatsCountersSnapshot(stats[StatsType.JIRA.value].getSnapshot(), stats[StatsType.AZURE.value].getSnapshot(), stats[StatsType.OTHER.value].getSnapshot());
        }
    }

    public static class FullSnapshot {
        public final ArrayList<HourlyStatsCountersSnapshot> hourlySnapshots;
        public FullSnapshot(ArrayList<HourlyStatsCountersSnapshot> hourlySnapshots) {
            this.hourlySnapshots = hourlySnapshots;
        }
    }

    public static class HourlySlots {

        /*
        * Here is how we implement hourly snapshots rotation (thread-safe):
        * - slots - an array of HourlyStatsCounters, one for each hour.
        * - when context requests that a new hour slot is entered (getCurrentHourSlot() called):
        *   - first we get the actual hour number: observedHour. We compare it with currentHour. If they're equal,
        *     reset is not need.
        *   - if they're different, we try to take the reset flag: if that fails, this means
        *     some other thread is about to reset, we wait for it to finish with spinning, and do not reset.
        *   - if succeed to get the flag: first we check current hour value again - to make sure some
        *     other thread didn't reset it while we were rescheduling to execute this code - you never know...
        *
        * - when all we do is retrieving the current hour slot for counters update (was not reset by getCurrentHourSlot()):
        *   - simply get an atomic reference to a slot snapshot from the array
        *
        * - when context requests the full snapshot of all hour slots, every slot is read starting from the
        *   current hour and going backwards, wrapping around the end of the array.
        *
        * - but there is a scenario where we might read not what we expect: when we start getting a snapshot in the middle
        *   of another thread resetting an old hour and switching to a new hour. We might get currentHour slot
        *   before the switch (which happened after we saved it), and then, during the second stage (reading all slots upto currentHour),
        *   find entries not properly initialized properly yet (immediately after new hour switch).
        *   So while reading the snapshot, we check the value again, and if it changed - we add a snapshot
        *   of the new-hour slot to the beginning of our result list and drop the last entry.
       */

        private final AtomicReference<HourlyStatsCounters>[] slots;//hour -> HourlyStatsCounters
        /**
         * Spare counters per hour, swapped in on rotation so the live slot object changes instead
         * of being zeroed in place under writers.
         */
        private final HourlyStatsCounters[] emptySlots;//hour -> HourlyStatsCounters
        private final int size;
        private final AtomicBoolean[] resetInProgress;
        /**
         * -1 means no hour has been entered yet; getSnapshot clamps it to 0.
         */
        private final AtomicInteger currentHour = new AtomicInteger(-1);

        public HourlySlots(int size) {
            this.size = size;
            this.resetInProgress = new AtomicBoolean[size];
            slots = new AtomicReference[size];
            emptySlots = new HourlyStatsCounters[size];

            for (int i = 0; i < size; i++) {
                slots[i] = new AtomicReference<HourlyStatsCounters>(new HourlyStatsCounters());
                emptySlots[i] = new HourlyStatsCounters();
                resetInProgress[i] = new AtomicBoolean(false);
            }
        }

        public HourlyStatsCounters getCurrentHourSlot() {
            // Hours since epoch modulo size, e.g. hour 480000 with size 48 gives slot 0.
            int observedHour = (int) ((System.currentTimeMillis() / (60 * 60 * 1000)) % size);
            if (observedHour != currentHour.get()) {
                if (resetInProgress[observedHour].compareAndSet(false, true)) {//Try to reset and update currentHour, this might happen more than once
                    if (observedHour != currentHour.get()) {//check again
                        // Swap before resetting so writers never see a half-reset object; the old
                        // one is zeroed only after the flag is released.
                        HourlyStatsCounters oldStats = slots[observedHour].getAndSet(emptySlots[observedHour]);//get a fresh stats object
                        int previousHour = currentHour.get();
                        if (previousHour >= 0) {//clear hours that were skipped because no counter update entered them
                            for (int h = (previousHour + 1) % size; h != observedHour; h = (h + 1) % size) {
                                slots[h].get().reset();
                            }
                        }
                        currentHour.set(observedHour);
                        resetInProgress[observedHour].set(false);//reset finished for this slot
                        oldStats.reset();//clean it for the next hour rotation
                        emptySlots[observedHour] = oldStats;//reuse it as the next empty slot for this hour
                    } else {
                        resetInProgress[observedHour].set(false);//another thread already switched, release the flag
                    }
                } else {//in the middle of resetting - this means we need to wait. Spin-wait until the other thread finishes
                    // Spin is capped at 10,000,000 iterations, yielding every 1000, so a stalled
                    // resetter cannot block callers forever.
                    for (int spinCount = 0; resetInProgress[observedHour].get() && spinCount < 10_000_000; spinCount++) {//spin wait
                        if (0 == (spinCount % 1000)) {
                            Thread.yield();
                        } else {
                            Thread.onSpinWait();
                        }
                    }
                }
            }
            // Reads currentHour again, which may differ from observedHour if the spin gave up
            // before the switch.
            return slots[currentHour.get()].get();
        }

        public FullSnapshot getSnapshot() {
            int rawHourAtStart = currentHour.get();// need local val, as this reference can be overwritten while we read iterate in the middle
            int hourAtStart = Math.max(rawHourAtStart, 0);
            ArrayList<HourlyStatsCountersSnapshot> hourlySnapshots = new ArrayList<>();
            //first - get current hour and everything before
            for (int h = hourAtStart; h >= 0 ; h--) {
                hourlySnapshots.add(slots[h].get().getSnapshot());
            }
            //now wrap-around. Don't need the current hour one (the last one) because have it already from the first loop above
            for (int h = size - 1; h > hourAtStart; h--) {
                hourlySnapshots.add(slots[h].get().getSnapshot());
            }

            //now, check if hour switched in the current allocation. If it is - then we have "hole" in the data - need to fill it.
            if (rawHourAtStart != currentHour.get()) {//rotated while iterating and copying, need to recalculate first and last entries as they're now inconsistent
                // If more than one rotation happened during the read, only the newest slot is
                // corrected.
                hourlySnapshots.add(0, slots[currentHour.get()].get().getSnapshot());//add new hour slot data to current hour from beginning
                hourlySnapshots.remove(size);//drop the last entry to keep the list at size entries
            }

            return new FullSnapshot(hourlySnapshots);
        }
    }

    /**
     * Shared by all subclasses and instances as a single static window.
     */
    public static final HourlySlots hourlySlots = new HourlySlots(NUMBER_OF_HOURS_TO_REMEMBER);

    public static StatsCounters getCurrentStatsCounters(StatsType statsType) {
        return hourlySlots.getCurrentHourSlot().stats[statsType.value];
    }

    public static FullSnapshot getFullStatsCountersSnapshot() {
        return hourlySlots.getSnapshot();
    }

}
