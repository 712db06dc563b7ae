package ru.cydazo.sleepsounds;

/** Pure platform-independent decisions for the sleep timer and startup timeout. */
final class PlaybackPolicy {
    enum TimerAction {
        NONE,
        FADE_AND_STOP,
        STOP_NOW
    }

    private PlaybackPolicy() {
    }

    /**
     * endAtElapsed <= 0 means no timer is set. The timer fires at exactly endAtElapsed: with endAt
     * 5000 and now 5000, the result is a stop action.
     */
    static TimerAction timerAction(long endAtElapsed, long nowElapsed, boolean fadeOut) {
        if (endAtElapsed <= 0L || nowElapsed < endAtElapsed) return TimerAction.NONE;
        return fadeOut ? TimerAction.FADE_AND_STOP : TimerAction.STOP_NOW;
    }

    /** Startup counts as timed out at exactly or after its deadline while still waiting. */
    static boolean startupTimedOut(long deadlineElapsed, long nowElapsed, boolean startupWaiting) {
        return startupWaiting && deadlineElapsed > 0L && nowElapsed >= deadlineElapsed;
    }
}
