package com.fenrerix.core.timing;

/**
 * Receives timing events from an {@link Animator}: from 0 to 1 over the animation's duration.
 */
public interface TimingTarget {

    /**
     * Every method is a no-op by default, so implementors override only what they need.
     */
    default void begin() {}

    default void timingEvent(float fraction) {}

    default void end() {}

}
