/*
 * Callbacks an AnimationTimer makes on start, on each frame's progress, on cancellation by stop
 * and on completion.
 */
package com.elnotec.util;

public interface AnimationTimerListener {

    void onAnimationTimerStart(AnimationTimer timer);

    void onAnimationTimerTick(AnimationTimer timer, float progress);

    void onAnimationTimerCancel(AnimationTimer timer);

    void onAnimationTimerEnd(AnimationTimer timer);

}
