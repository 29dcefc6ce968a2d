/*
 * Checks Animator's run cycle on a TimingTarget that records begin, every fraction and end. It
 * also checks the static easing curve shapeFraction and the argument checks on duration, phases
 * and resolution.
 */
package com.fenrerix.core.timing;

import static com.fenrerix.core.swing.SwingTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AnimatorTest {

    @Test
    void runsFromBeginThroughRisingFractionsToEnd() {
        final List<String> calls = new ArrayList<>();
        final List<Float> fractions = new ArrayList<>();
        final Animator animator = new Animator(300, new TimingTarget() {
            @Override
            public void begin() {
                calls.add("begin");
            }

            @Override
            public void timingEvent(final float fraction) {
                fractions.add(fraction);
            }

            @Override
            public void end() {
                calls.add("end");
            }
        });
        animator.setAcceleration(0.3f);
        animator.setDeceleration(0.3f);
        edt(animator::start);
        // A second start while the run is under way throws, so it must come before the 300
        // duration has passed.
        assertThrows(IllegalStateException.class, animator::start);
        waitFor("animation ended", () -> !animator.isRunning());
        assertEquals(List.of("begin", "end"), calls);
        // The last fraction sent is exactly 1, and with both phases eased the fractions never
        // fall.
        assertEquals(1f, fractions.get(fractions.size() - 1));
        for (int i = 1; i < fractions.size(); i++)
            assertTrue(fractions.get(i) >= fractions.get(i - 1), fractions.toString());
        // stopping again sends no second end; a stopped animator starts anew
        edt(animator::stop);
        edt(animator::start);
        waitFor("second run ended", () -> !animator.isRunning());
        assertEquals(List.of("begin", "end", "begin", "end"), calls);
    }

    @Test
    void easesInAndOut() {
        // linear without phases
        assertEquals(0.3f, Animator.shapeFraction(0.3f, 0, 0), 1e-6);
        // half accelerating, half decelerating: slow at both ends, through the middle at 0.5
        assertEquals(0.125f, Animator.shapeFraction(0.25f, 0.5f, 0.5f), 1e-6);
        // These values fit constant acceleration in each phase with a peak speed of 1 / (1 - acc/2
        // - dec/2). With 0.5 and 0.5 that is 2, so at 0.25 the distance is 2 * 0.25² / (2 * 0.5) =
        // 0.125, and 0.75 mirrors it to 0.875.
        assertEquals(0.5f, Animator.shapeFraction(0.5f, 0.5f, 0.5f), 1e-6);
        assertEquals(0.875f, Animator.shapeFraction(0.75f, 0.5f, 0.5f), 1e-6);
        // cruising from 0.2 to 0.8 at a peak speed of 1.25
        assertEquals(0.125f, Animator.shapeFraction(0.2f, 0.2f, 0.2f), 1e-6);
        // With 0.2 and 0.2 the peak speed is 1 / 0.8 = 1.25. Acceleration covers 1.25 * 0.2 / 2 =
        // 0.125, and cruising adds 1.25 * 0.3 to reach 0.5 at the midpoint.
        assertEquals(0.5f, Animator.shapeFraction(0.5f, 0.2f, 0.2f), 1e-6);
        assertEquals(0.875f, Animator.shapeFraction(0.8f, 0.2f, 0.2f), 1e-6);
        assertEquals(1f, Animator.shapeFraction(1f, 0.2f, 0.2f), 1e-6);

        final Animator animator = new Animator(10, null);
        animator.setAcceleration(0.6f);
        // Acceleration 0.6 plus deceleration 0.5 exceeds 1, so the second setter refuses. The
        // first setter accepted 0.6 on its own.
        assertThrows(IllegalArgumentException.class, () -> animator.setDeceleration(0.5f));
        assertThrows(IllegalArgumentException.class, () -> animator.setAcceleration(-0.1f));
        // A null target passes construction; only the duration of 0 is refused here.
        assertThrows(IllegalArgumentException.class, () -> new Animator(0, null));
        assertThrows(IllegalArgumentException.class, () -> animator.setResolution(0));
    }
}
