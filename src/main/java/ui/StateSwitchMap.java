package ui;

public final class StateSwitchMap {
    /**
     * By ordinal: 1 for connected (5), 2 for complete (10), 3 for disconnected (6), else 0.
     */
    public static final int[] cases = {0, 0, 0, 0, 1, 3, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0};
}
