/*
 * Runs a Swing Timer that, on each tick, takes the elapsed share of a fixed duration, reshapes it
 * with the acceleration and deceleration settings and passes it to every registered target. start
 * records the start time and starts the timer; the first tick calls begin on the targets, every
 * tick calls timingEvent, and the tick that reaches the duration sends 1 and calls stop, which
 * calls end. The targets sit in a copy-on-write list, so a target may add or remove targets while
 * it is being notified.
 */
package com.fenrerix.core.timing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;

/**
 * Drives one or more {@link TimingTarget}s from 0 to 1 over a fixed duration.
 */
public class Animator {

    private final List<TimingTarget> targets = new CopyOnWriteArrayList<>();
    private final int duration;
    private final Timer timer;
    private float acceleration;
    private float deceleration;
    private long startTime;
    private boolean started;
    private boolean running;

    public Animator(int duration, TimingTarget target) {
        if (duration <= 0)
            throw new IllegalArgumentException("duration must be > 0, but was " + duration);
        this.duration = duration;
        // The default resolution is 20 ms, and an initial delay of 0 makes the first tick come at
        // once; the Swing Timer runs target callbacks on the event dispatch thread.
        this.timer = new Timer(20, e -> tick());
        this.timer.setInitialDelay(0);
        if (target != null)
            targets.add(target);
    }

    public void addTarget(TimingTarget target) {
        targets.add(target);
    }

    public void removeTarget(TimingTarget target) {
        targets.remove(target);
    }

    public void setAcceleration(float acceleration) {
        // Checked against the current deceleration, so the order of the two setters matters: with
        // deceleration at 0.6, setting acceleration to 0.6 throws, because the sum is 1.2.
        validate("acceleration", acceleration, deceleration);
        this.acceleration = acceleration;
    }

    public void setDeceleration(float deceleration) {
        validate("deceleration", deceleration, acceleration);
        this.deceleration = deceleration;
    }

    private static void validate(String name, float value, float other) {
        if (value < 0 || value > 1)
            throw new IllegalArgumentException(name + " must be between 0 and 1, but was " + value);
        // The small tolerance lets float sums such as 0.7f + 0.3f pass even when rounding lands
        // just above 1.
        if (value + other > 1.000001f)
            throw new IllegalArgumentException("acceleration + deceleration must not exceed 1, but " + name
                    + "=" + value + " would make it " + (value + other));
    }

    public void setResolution(int delay) {
        if (delay <= 0)
            throw new IllegalArgumentException("resolution must be > 0, but was " + delay);
        timer.setDelay(delay);
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        if (running)
            throw new IllegalStateException("animation is already running");
        running = true;
        // Cleared so that a restarted animation calls begin again.
        started = false;
        startTime = System.currentTimeMillis();
        timer.start();
    }

    public void stop() {
        // Does nothing when idle, so end is sent only once per run.
        if (!running)
            return;
        timer.stop();
        running = false;
        notifyEnd();
    }

    private void tick() {
        if (!started) {
            started = true;
            for (TimingTarget target : targets)
                target.begin();
        }
        long elapsed = System.currentTimeMillis() - startTime;
        boolean done = elapsed >= duration;
        // Reaching the duration forces exactly 1, so the last event always lands on the end
        // position even if the timer fires late.
        float time = done ? 1f : Math.clamp((float) elapsed / duration, 0f, 1f);
        float fraction = shapeFraction(time, acceleration, deceleration);
        for (TimingTarget target : targets)
            target.timingEvent(fraction);
        if (done)
            stop();
    }

    private void notifyEnd() {
        for (TimingTarget target : targets)
            target.end();
    }

    /**
     * Maps linear time (0..1) to a position (0..1) with acceleration and deceleration phases of the
     * given fractions.
     */
    static float shapeFraction(float time, float acceleration, float deceleration) {
        if (acceleration == 0 && deceleration == 0)
            return time;
        // Scales the curve so it reaches 1 at time 1; with 0.2 and 0.2 it is 1 / 0.8 = 1.25.
        float normalizer = 1f / (1 - acceleration / 2 - deceleration / 2);
        float eased;
        // With 0.2 and 0.2: time 0.1 gives 0.03125, time 0.5 (cruise) gives 0.5, and time 1 (ramp
        // down) gives 1.25 * 0.8 = 1.0; at time 0.2 both the ramp-up and cruise formulas give
        // 0.125, so the phases join without a jump.
        if (time < acceleration) // ramp up
            eased = time * (normalizer * (time / acceleration) / 2);
        else if (time > 1 - deceleration) { // ramp down
            float remaining = time - (1 - deceleration);
            eased = normalizer * (1 - acceleration / 2 - deceleration + remaining * (2 - remaining / deceleration) / 2);
        } else // cruise
            eased = normalizer * (time - acceleration / 2);
        // The clamp keeps float error from pushing the result outside 0..1.
        return Math.clamp(eased, 0f, 1f);
    }

}
