package jp.co.fenrovex.android.genie;

/**
 * Memory limit and progress interval, checked at construction.
 */
public class UserSettings {

    private static final int USER_SETTINGS_INTERVAL_DISABLE = -1;  // interval of update progress:disable (invalid value)
    private static final int USER_SETTINGS_INTERVAL_ENABLE = 0;    // interval of update progress:enable (minimum value)
    private static final int USER_SETTINGS_MEM_INVALID = Integer.MIN_VALUE;
    private static final int USER_SETTINGS_MEM_MAX = Integer.MAX_VALUE; // memory limit : maximum
    private static final int USER_SETTINGS_MEM_MIN = 0;           // memory limit : minimum
    private static final int USER_SETTINGS_MEM_VALID = 144;        // memory limit : valid memory limit to work internally

    /**
     * Also what a requested limit of 0 turns into.
     */
    private int memoryLimit_ = USER_SETTINGS_MEM_VALID;           // memory limit
    /**
     * -1 stays unless the two-argument constructor is used; any value it accepts is 0 or more.
     */
    private int intervalOfUpdateProgress_ = USER_SETTINGS_INTERVAL_DISABLE;   // interval of update progress

    @SuppressWarnings("unused")
    private UserSettings() {
    }

    public UserSettings(int memoryLimit) {
        this();
        loadMemoryLimit(memoryLimit);
    }

    public UserSettings(int memoryLimit, int intervalOfUpdateProgress) {
        this(memoryLimit);
        loadIntervalOfUpdateProgress(intervalOfUpdateProgress);
    }

    private void loadIntervalOfUpdateProgress(int intervalOfUpdateProgress) {
        if (intervalOfUpdateProgress < USER_SETTINGS_INTERVAL_ENABLE) {
            throw new IllegalArgumentException("Invalid interval of update progress");
        }
        this.intervalOfUpdateProgress_ = intervalOfUpdateProgress;
    }

    private void loadMemoryLimit(int memoryLimit) {
        // 0 asks for the default of 144; any negative value is rejected.
        if (memoryLimit == USER_SETTINGS_MEM_MIN) {
            memoryLimit = USER_SETTINGS_MEM_VALID;
        } else if (memoryLimit <= USER_SETTINGS_MEM_MIN|| memoryLimit > USER_SETTINGS_MEM_MAX) {
            throw new IllegalArgumentException("Invalid memory limit");
        }
        this.memoryLimit_ = memoryLimit;
    }

    /**
     * Get interval of update progress
     * @return the interval of update progress
     */
    public int getIntervalOfUpdateProgress() {
        return intervalOfUpdateProgress_;
    }
    public int getMemoryLimit() {
        return memoryLimit_;
    }
}
